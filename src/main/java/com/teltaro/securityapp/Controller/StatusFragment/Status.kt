/*
 * Shows a live list of users whose alarm is active, with a badge count, and keeps it current from
 * server pushes. At startup the fragment reads the server base address and the user's group from
 * LocalDB, opens a socket on that address and fetches the initial list over HTTP. Socket events
 * for activation or deactivation fetch one user's details over HTTP, then add or remove that user
 * on the UI thread and refresh the badge through getCurrentCount. The socket is connected in
 * onResume and disconnected in onPause, so events arrive only while the screen is visible. Tapping
 * a row offers two navigation apps to reach that user's coordinates.
 */
package com.teltaro.securityapp.Controller.StatusFragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.Model.GetActivatedAlarmQuantity
import com.teltaro.securityapp.Model.GetUserAllInfo
import com.teltaro.securityapp.Model.SocketIOReturn
import com.teltaro.securityapp.R
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class Status : Fragment() {

    /**
     * Created in onActivityCreated, which runs before onResume calls connect, so the lateinit
     * value exists by the time it is used.
     */
    lateinit var socket: Socket
    /**
     * Base address for both the socket and the HTTP calls. Request paths are appended to it
     * directly, so it must already end with a path separator.
     */
    var websocketURLFromDB : String = ""
    /**
     * The same list instance is handed to StatusAdapter. It is only changed on the UI thread, and
     * each change is followed by notifyDataSetChanged so the rows match its contents.
     */
    var userList = arrayListOf<GetUserAllInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_status, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // view!! throws if the view is missing, so the null check below only guards against a
        // layout without the spinner. While the initial load runs, the spinner is shown and the
        // bottom menu is disabled.
        val spinner = view!!.findViewById<ProgressBar>(R.id.statusSpinner)
        if (spinner != null) {
            enableSpinner(true)
            enableBottomMenu(false)
        }

        val db  = LocalDB(activity as Context)
        val tamanUsername = db.readUser("tamanUser")
        websocketURLFromDB = db.readUser("websocketURL")
        socket = IO.socket(websocketURLFromDB)

        val recyclerView = view!!.findViewById(R.id.alarmRecyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        // The click callback receives the tapped user and builds a single-choice dialog. The
        // dialog is dismissed as soon as an option is picked.
        recyclerView.adapter =   StatusAdapter(userList,context!!){returnedUser ->
            val lat = returnedUser.latitude
            val lng = returnedUser.longitude
            val options : Array<CharSequence> = arrayOf<CharSequence>("Google Maps","Waze")
            val builder = AlertDialog.Builder(activity as Context)
            builder.setTitle("Choose Navigation App")

            // Declared before the builder's click listener so the listener can dismiss it. It is
            // assigned at create(), before the dialog is shown, so it is set by the time any click
            // can happen.
            lateinit var dialog: AlertDialog
            // The -1 starts the list with nothing selected. Index 0 opens the first app with a geo
            // query; any other index opens the second app's own link scheme.
            builder.setSingleChoiceItems(options, -1) { _, which ->
                when (which) {
                    0 ->{
                        val naviURL = "geo:0,0?q=$lat,$lng(label)"
                        startIntentToNavigation(naviURL,"com.google.android.apps.maps","https://play.google.com/store/apps/details?id=com.google.android.apps.maps&hl=en")
                    }
                    else -> {
                        val naviURL = "waze://?ll=$lat,$lng&navigate=no"
                        startIntentToNavigation(naviURL,"com.waze","https://play.google.com/store/apps/details?id=com.waze&hl=en")
                    }
                }
                dialog.dismiss()
            }
            dialog = builder.create()
            dialog.show()
        }


        // The empty-state views stay hidden until loadActivatedAlarmUser knows whether the list is
        // empty.
        view!!.findViewById<TextView>(R.id.noAlarmActivation).visibility = View.INVISIBLE
        view!!.findViewById<ImageView>(R.id.statusview).visibility = View.INVISIBLE

        loadActivatedAlarmUser(websocketURLFromDB,tamanUsername)
        // Listeners are registered here, but events only flow once onResume connects the socket.
        socket.on("alarmActivated",onAlarmActivated)
        socket.on("alarmDeactivated",onAlarmDeactivated)
    }

    override fun onPause() {
        println("onPause")
        super.onPause()
        println("disconnect new fragment socket io")
        socket.disconnect()
    }

    override fun onResume() {
        super.onResume()
        println("resume new fragment socket io")
        socket.connect()
    }

    /**
     * Asks the server how many alarms are active and sets the activity's badge and the fragment's
     * empty-state views to match. It is called after every socket change.
     */
    fun getCurrentCount(){
        val db  = LocalDB(activity as Context)
        val tamanUsername = db.readUser("tamanUser")
       getActivatedAlarmQuantity(websocketURLFromDB,tamanUsername){quantity->
            if (quantity > 0){
                try {
                    activity?.runOnUiThread(Runnable {
                        activity?.findViewById<ImageView>(R.id.badge)?.visibility =  View.VISIBLE
                        activity?.findViewById<TextView>(R.id.badgeCount)?.visibility =  View.VISIBLE
                        activity?.findViewById<TextView>(R.id.badgeCount)?.text = quantity.toString()

                        view!!.findViewById<TextView>(R.id.noAlarmActivation).visibility = View.INVISIBLE
                        view!!.findViewById<ImageView>(R.id.statusview).visibility = View.INVISIBLE
                    })}
                catch (e : Exception ){println("Error for updating: $e")}
            }
            else {
                try{
                    activity?.runOnUiThread(Runnable {
                        activity?.findViewById<ImageView>(R.id.badge)?.visibility =  View.INVISIBLE
                        activity?.findViewById<TextView>(R.id.badgeCount)?.visibility =  View.INVISIBLE

                        view!!.findViewById<TextView>(R.id.noAlarmActivation).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.statusview).visibility = View.VISIBLE
                    })}
                catch (e : Exception ){println("Error for updating: $e")}
            }
        }
    }

    /**
     * Sends an asynchronous GET and reports the number of elements in the returned JSON array. For
     * example, three elements give 3 and [] gives 0. A null or unparseable body is routed to
     * onFailure, which only logs, so output is never called and the badge keeps its old state.
     */
    private fun getActivatedAlarmQuantity(websocketURL : String, tamanUser : String,output : (quantity : Int) -> Unit){
        val client = OkHttpClient()
        val url = websocketURL + "getActivatedAlarmQuantity?tamanUser=" + tamanUser
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            //If success
            override fun onResponse(call: Call, response: Response) {
                val body = response?.body()?.string()
                val gson = GsonBuilder().create()
                val quantitys = try { gson.fromJson(body, Array<GetActivatedAlarmQuantity>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))
                if (quantitys.size != 0){
                    output(quantitys.size)
                }
                else{
                    output(0)
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                //Error if request fail
                println("Failed to get tamanUserList")
            }
        })
    }
    /**
     * Socket callbacks do not run on the UI thread. args[0] is parsed as the pushed credentials,
     * the user's details are fetched, and only then is the list changed on the UI thread.
     */
    private val onAlarmActivated = Emitter.Listener { args ->
        val gson = GsonBuilder().create()
        val sior = gson.fromJson(args[0].toString(), SocketIOReturn::class.java)
        getUserInfo(websocketURLFromDB,sior.tamanUser,sior.username,sior.password){user->
            activity?.runOnUiThread(Runnable{
                try {
                    // Copies the fetched fields into a new object that shadows the callback's user
                    // before it is appended.
                    val user = GetUserAllInfo(user.name, user.address, user.phoneNumber, user.latitude, user.longitude, user.imageUrl)
                    userList.add(user)
                    val alarmRecyclerView = view!!.findViewById(R.id.alarmRecyclerView) as RecyclerView
                    alarmRecyclerView.adapter?.notifyDataSetChanged()
                }
                catch (e :Exception){ println("Failed to add user Error: $e")}
                getCurrentCount()
            } )
        }
    }
    /**
     * Fetches the user's details the same way, then removes every list entry with the same
     * address. If no entry matches, nothing is removed, but the count is still refreshed.
     */
    private val onAlarmDeactivated = Emitter.Listener { args ->
        val gson = GsonBuilder().create()
        val sior = gson.fromJson(args[0].toString(), SocketIOReturn::class.java)
        getUserInfo(websocketURLFromDB,sior.tamanUser,sior.username,sior.password){user->
            activity?.runOnUiThread(Runnable{
                // Remove through the iterator so the list can change while it is walked
                val iterator = userList.iterator()
                while (iterator.hasNext()){
                    if (iterator.next().address == user.address){
                        iterator.remove()
                        val alarmRecyclerView = view!!.findViewById(R.id.alarmRecyclerView) as RecyclerView
                        alarmRecyclerView.adapter?.notifyDataSetChanged()
                    }
                }
                getCurrentCount()
            } )
        }
    }
    /**
     * Each query value is URL-encoded before it goes into the address. Only the first element of
     * the returned array is passed on. An empty array calls nothing, so the socket handler that
     * called this makes no change.
     */
    private fun getUserInfo(websocketURL : String, tamanUser : String,username : String,password : String,output : (returnedUserInfo : GetUserAllInfo) -> Unit) {
        val client = OkHttpClient()
        val url = websocketURL + "getUserInfo?tamanUser=" + URLEncoder.encode(tamanUser, "UTF-8") + "&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            //If success
            override fun onResponse(call: Call, response: Response) {
                val body = response?.body()?.string()
                val gson = GsonBuilder().create()
                val user = try { gson.fromJson(body, Array<GetUserAllInfo>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))
                if (user.size != 0){
                    output(user[0])
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                //Error condition
                println("Failed to checkAccount")
            }
        })
    }
    /**
     * Loads the initial list. On success it hides the spinner, re-enables the menu, appends every
     * element to userList on the UI thread and shows the empty state only if the list is still
     * empty afterwards.
     */
    private fun loadActivatedAlarmUser(websocketURL : String, tamanUser : String){
        val client = OkHttpClient()
        val url = websocketURL + "getActivatedAlarmQuantity?tamanUser=" + tamanUser
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response?.body()?.string()
                val gson = GsonBuilder().create()
                // A null or unparseable body is sent to onFailure, so the spinner and menu are
                // restored on that path too.
                val userJson = try { gson.fromJson(body, Array<GetUserAllInfo>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                // view is null once the user has left the screen
                val spinner = view?.findViewById<ProgressBar>(R.id.statusSpinner)
                if (spinner != null) {
                    enableSpinner(false)
                    enableBottomMenu(true)
                }

                activity?.runOnUiThread(Runnable {
                    // For json array
                    for (userInfo in userJson){
                        val userObject = GetUserAllInfo(userInfo.name, userInfo.address, userInfo.phoneNumber, userInfo.latitude, userInfo.longitude, userInfo.imageUrl)
                        userList.add(userObject)
                    }
                    try { val alarmRecyclerView = view!!.findViewById(R.id.alarmRecyclerView) as RecyclerView
                        alarmRecyclerView.adapter?.notifyDataSetChanged()
                    }
                    catch (e:Exception){ println("cannot refesh alarmRecyclerView, Error: $e")}

                    if (userList.size == 0){
                        view?.findViewById<TextView>(R.id.noAlarmActivation)?.visibility = View.VISIBLE
                        view?.findViewById<ImageView>(R.id.statusview)?.visibility = View.VISIBLE
                    }else{
                        view?.findViewById<TextView>(R.id.noAlarmActivation)?.visibility = View.INVISIBLE
                        view?.findViewById<ImageView>(R.id.statusview)?.visibility = View.INVISIBLE
                    }
                })
            }
            // Hides the spinner, re-enables the menu and reuses the empty-state text view to show
            // a network error. The view lookups use view?. so they do nothing if the screen has
            // been left.
            override fun onFailure(call: Call, e: IOException) {
                val spinner = view?.findViewById<ProgressBar>(R.id.statusSpinner)
                if (spinner != null) {
                    enableSpinner(false) }
                    activity?.runOnUiThread(Runnable {
                        enableBottomMenu(true)
                        view?.findViewById<TextView>(R.id.noAlarmActivation)?.visibility = View.VISIBLE
                        view?.findViewById<TextView>(R.id.noAlarmActivation)?.text = "Failed to connect server, please check network."
                    })
                println("Failed to execute request")
            }
        })
    }

    /**
     * Posts to the UI thread so it can be called from network callbacks. view!! throws if the view
     * is gone by the time the post runs.
     */
    fun enableSpinner(enable : Boolean){
        activity?.runOnUiThread(Runnable {
            if (enable){
                view!!.findViewById<ProgressBar>(R.id.statusSpinner).visibility =  View.VISIBLE
            }
            else{
                view!!.findViewById<ProgressBar>(R.id.statusSpinner).visibility =  View.INVISIBLE
            }
        })
    }

    /**
     * setPackage limits the intent to one app. When resolveActivity finds no activity for it, the
     * app is treated as not installed and its store page is opened instead.
     */
    fun startIntentToNavigation(urlApi : String,appPackage : String,googlePlayUrl : String) {
        val intentUri = Uri.parse(urlApi)
        val mapIntent = Intent(Intent.ACTION_VIEW, intentUri)
        mapIntent.setPackage(appPackage)
        if (mapIntent.resolveActivity(activity!!.packageManager) != null) {
            startActivity(mapIntent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse(googlePlayUrl))
            startActivity(intent)
        }
    }

    /**
     * Treats child 0 of the navigation view as the menu container and sets the enabled flag on
     * each item. It is used to block tab switching while the initial load runs.
     */
    fun enableBottomMenu(enable : Boolean){

        activity?.runOnUiThread(Runnable {
            val menu = activity?.findViewById<BottomNavigationView>(R.id.navigation)
            val menuView = menu?.getChildAt(0) as BottomNavigationMenuView
            for (i in 0 until menuView.childCount) {
                menuView.getChildAt(i).isEnabled = enable
            }
        })
    }
}
