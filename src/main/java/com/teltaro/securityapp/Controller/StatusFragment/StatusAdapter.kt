/*
 * Shows a list of GetUserAllInfo entries in a RecyclerView and reports taps on a row to the
 * caller. onCreateViewHolder inflates an alarm_info_cell row and passes it the userClick callback.
 * onBindViewHolder fills the row's text, loads imageUrl with Picasso, then points the click
 * listener at that position's entry. The adapter reads userList directly, so its owner must call a
 * notify method after changing the list.
 */
package com.teltaro.securityapp.Controller.StatusFragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.teltaro.securityapp.Model.GetUserAllInfo
import com.teltaro.securityapp.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

/**
 * userClick receives the tapped entry itself, not its position.
 */
class StatusAdapter(val userList: ArrayList<GetUserAllInfo>, val context: Context, private val userClick: (GetUserAllInfo) -> Unit):
    RecyclerView.Adapter<StatusAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusAdapter.ViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.alarm_info_cell, parent, false)
        return ViewHolder(rootView, userClick)
    }

    override fun getItemCount(): Int {
        return userList.count()
    }

    override fun onBindViewHolder(holder: StatusAdapter.ViewHolder, position: Int) {
        holder.name.text = userList[position].name
        holder.phone.text = userList[position].phoneNumber
        holder.address.text = userList[position].address

        // Rows are reused, so loading into the same ImageView lets Picasso replace the image that
        // the recycled row showed before.
        Picasso.get().load(userList[position].imageUrl).into(holder.googleStaticImage)

        // setOnClickListener replaces any earlier listener, so a recycled row reports its current
        // entry, not the first entry it showed.
        holder.clickedProject(userList[position])
    }

    inner class ViewHolder(itemView: View, private val itemClick: (GetUserAllInfo) -> Unit): RecyclerView.ViewHolder(itemView) {

        /**
         * Each !! throws when the row is created if alarm_info_cell lacks that id.
         */
        val name: TextView = itemView.findViewById<TextView>(R.id.user)!!
        val phone: TextView = itemView.findViewById<TextView>(R.id.phone)!!
        val address: TextView = itemView.findViewById<TextView>(R.id.address)!!
        val googleStaticImage: ImageView = itemView.findViewById<ImageView>(R.id.googleStaticMap)!!

        fun clickedProject(userDetails: GetUserAllInfo) {
            itemView.setOnClickListener {
                itemClick(userDetails)
            }
        }
    }

}
