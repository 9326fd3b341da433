package com.teltaro.securityapp.Controller.NoticeFragment

import android.content.Context
import android.os.Bundle
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.Model.NoticeInfo
import com.teltaro.securityapp.R

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

/**
 * Shows the notices fetched from the server for the taman stored in LocalDB, or a placeholder
 * image and text when there are none.
 */
class Notice : Fragment() {

    /**
     * The adapter gets this same list object, so items added here appear after
     * notifyDataSetChanged; change it only on the UI thread.
     */
    var noticeList: ArrayList<NoticeInfo> = ArrayList()
    var websocketURLFromDB: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notice, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        //check whether the fragment is the notice fragment from the parent
        if(requireView().findViewById<ProgressBar>(R.id.noticeSpinning) != null){
            //this is when the notice fragment is rendered in the first time, we will enable the spinner
            enableSpinner(true)
            // Disables the bottom navigation items while the spinner shows, so the user cannot
            // switch tabs.
            enableBottomMenu(false)
        }

        requireView().findViewById<RecyclerView>(R.id.noticeRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@Notice.context)
            adapter = NoticeAdapter(noticeList, this@Notice.context!!)
        }

        // hide the noticeboardview image
        if (requireView().findViewById<ImageView>(R.id.noticeboardview) != null) {
            requireView().findViewById<ImageView>(R.id.noticeboardview).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.noticeboardviewtext).visibility =
                View.INVISIBLE
        }

        //get the server URL and the taman from local DB
        val db = LocalDB(activity as Context)
        val websocketURL = db.readUser("websocketURL")
        val tamanNotice = db.readUser("tamanNotice")
        websocketURLFromDB = websocketURL

        // function to call server
        // its reply or failure disables the spinner again
        getAllNotices(websocketURLFromDB, tamanNotice)
    }

    private fun getAllNotices(websocketURL: String, tamanNotice: String) {

        val client = OkHttpClient()
        // The path is appended straight after the stored URL, so that value must end with a
        // separator. tamanNotice is appended as-is.
        val url = websocketURL + "getAllNotice" + "?" + "tamanNotice=" + tamanNotice
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            // OkHttp calls this on a background thread, so every view change below goes through
            // runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                val gson = GsonBuilder().create()
                // if there are data
                val allNotices = try { gson.fromJson(body, Array<NoticeInfo>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))
                if (allNotices.size > 0) {
                    // If the fragment is no longer attached, activity is null and the update is
                    // dropped; without its view, the views are left alone.
                    activity?.runOnUiThread {
                        // hide the noticeboardview image
                        if (view?.findViewById<ImageView>(R.id.noticeboardview) != null) {
                            requireView().findViewById<ImageView>(R.id.noticeboardview).visibility =
                                View.INVISIBLE
                            requireView().findViewById<TextView>(R.id.noticeboardviewtext).visibility =
                                View.INVISIBLE
                        }

                        //insert all the data, in place of any from an earlier view
                        noticeList.clear()
                        for (singleNoticeInfo in allNotices) {
                            // Keeps only the message text from each parsed notice.
                            val noticeInfo = NoticeInfo(
                                singleNoticeInfo.notice_message
                            )
                            noticeList.add(noticeInfo)
                        }

                        // view!! throws if the fragment's view is gone by now; the error is logged
                        // and the list keeps the new items.
                        try {
                            view!!.findViewById<RecyclerView>(R.id.noticeRecyclerView)
                                .adapter?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            println("cannot refesh noticeRecyclerView, Error: " + e)
                        }
                    }
                }
                // if no data, display the imageview of noticeboardview
                else {
                    activity?.runOnUiThread {
                        // display the noticeboardview image
                        if (view?.findViewById<ImageView>(R.id.noticeboardview) != null) {
                            requireView().findViewById<ImageView>(R.id.noticeboardview).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.noticeboardviewtext).visibility =
                                View.VISIBLE
                        }
                    }

                }
                enableSpinner(false)
                enableBottomMenu(true)
            }

            // The placeholder keeps its current state.
            override fun onFailure(call: Call, e: IOException) {
                enableSpinner(false)
                enableBottomMenu(true)
                activity?.runOnUiThread {
                    println("Failed to connect server, please check network.")
                }
                println("Failed to execute request")
            }
        })

    }

    fun enableSpinner(enable: Boolean) {
        activity?.runOnUiThread {
            // a reply may come after the view is gone
            if (enable) {
                view?.findViewById<ProgressBar>(R.id.noticeSpinning)?.visibility =
                    View.VISIBLE
            } else {
                view?.findViewById<ProgressBar>(R.id.noticeSpinning)?.visibility =
                    View.INVISIBLE
            }
        }
    }


    fun enableBottomMenu(enable: Boolean) {

        activity?.runOnUiThread {
            // The `as` cast throws if the navigation view is missing or its first child is not a
            // BottomNavigationMenuView.
            val bn: BottomNavigationMenuView =
                activity?.findViewById<BottomNavigationView>(R.id.navigation)
                    ?.getChildAt(0) as BottomNavigationMenuView
            // The range is inclusive, so every child is visited; no children means no iterations.
            for (i in 0..bn.childCount - 1) {
                val v: View = bn.getChildAt(i)
                v.setEnabled(enable);
            }
        }
    }

    // Root view of the fragment, looked up on every call
    val requireView: () -> View
        get() = { view!! }
}
