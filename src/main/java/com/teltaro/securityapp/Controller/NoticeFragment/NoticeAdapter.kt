/*
 * Shows each NoticeInfo's message in a RecyclerView row inflated from notice_info_cell. The
 * adapter keeps the list it was given and reads it on every count and bind, so changes to that
 * list show only after the owner calls notifyDataSetChanged.
 */
package com.teltaro.securityapp.Controller.NoticeFragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.teltaro.securityapp.Model.NoticeInfo
import com.teltaro.securityapp.R

import java.util.ArrayList

class NoticeAdapter(val noticeList: ArrayList<NoticeInfo>, val context: Context): RecyclerView.Adapter<NoticeAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.notice_info_cell, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return noticeList.size
    }

    /**
     * position indexes noticeList directly, so the list must not shrink between the count and the
     * bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.notice_message.text = noticeList[position].notice_message
    }


    /**
     * The lookup runs once per holder, so a recycled row reuses the same TextView.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val notice_message = itemView.findViewById<TextView>(R.id.noticeText)
    }
}
