/*
 * Drives the home tab. On start it shows the spinner, locks the bottom menu and enqueues several
 * OkHttp requests at once against the base URL saved in LocalDB. The user-info reply goes to
 * UserInfoHandler, the active-alarm count to CurrentCountUpdater, and a positive notice count to
 * Homepage's badge. The help button hands off to ActivateButtonClickListener, and the OK button
 * posts deactiveAlarm through setAlarm. Every request is built by get or post, which append the
 * endpoint name to the saved base and put all parameters in the query string. Replies arrive on
 * OkHttp threads, so view changes go through runOnUiThread.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import android.content.Context
import android.os.Bundle
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar

import com.teltaro.securityapp.Controller.Homepage.Homepage
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.Model.GetUserInfo
import com.teltaro.securityapp.R
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Shows the user's alarm state from the server: the help button raises the alarm, the OK button
 * clears it, and a blocked account sees the blocked notice.
 */
class Home : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // UserInfoUiUpdate turns the spinner off and unlocks the menu when the user info arrives.
        enableSpinner(true)
        enableBottomMenu(false)

        val db = LocalDB(activity as Context)
        val tamanUser = db.readUser("tamanUser")
        val username = db.readUser("username")
        val password = db.readUser("password")
        // Every request below appends an endpoint name directly to this value. The stored URL must
        // end with a slash for the endpoint to become its own path segment.
        val url = getWebsocketURLFromDB()

        // Only the first matching row reaches UserInfoHandler. An empty array, an unreadable body
        // or a network failure never calls it.
        checkAccount(url, tamanUser, username, password, UserInfoHandler(this))

        val client = OkHttpClient()
        // These calls and the account check run in parallel and can finish in any order. No
        // handler may depend on another having run first.
        client.newCall(get(url, "getActivatedAlarmQuantity", "tamanUser" to tamanUser))
            .enqueue(ActivatedAlarmQuantityCallback(CurrentCountUpdater(this)))
        // A count of zero or less leaves the badge untouched. The activity may already be detached
        // when the reply arrives, hence the safe calls and the safe cast.
        client.newCall(get(url, "getAllNotice", "tamanNotice" to db.readUser("tamanNotice")))
            .enqueue(AllNoticeCallback { count ->
                if (count > 0) {
                    activity?.runOnUiThread { (activity as? Homepage)?.enableNoticeBadge(count) }
                }
            })

        view!!.findViewById<ImageButton>(R.id.helpButton)
            .setOnClickListener(ActivateButtonClickListener(this, tamanUser, username, password))
        // The button hides itself at once, so it takes no second press while the deactivation is
        // pending. The spinner and the locked menu show the wait until DeactivationResultHandler
        // gets a result.
        view!!.findViewById<ImageButton>(R.id.okButton).setOnClickListener { okButton ->
            okButton.visibility = View.INVISIBLE
            enableSpinner(true)
            enableBottomMenu(false)
            deactiveAlarm(url, tamanUser, username, password, DeactivationResultHandler(this))
        }
    }

    /**
     * Reads the base URL that login stored. The cast requires the fragment to be attached to an
     * activity when this is called.
     */
    fun getWebsocketURLFromDB(): String {
        return LocalDB(activity as Context).readUser("websocketURL")
    }

    /**
     * Hands the user's row to output; nothing is handed on when no row matches.
     */
    fun checkAccount(websocketUrl: String, tamanUser: String, username: String, password: String, output: (GetUserInfo) -> Unit) {
        // The credentials travel as query parameters of a GET, so they appear in the request URL.
        val request = get(websocketUrl, "getUserInfo", "tamanUser" to tamanUser, "username" to username, "password" to password)
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Gson returns null for a null or blank body, and a malformed body throws
                // JsonParseException. Both cases go to onFailure, so output is never called for
                // them.
                val getUserInfo = try { GsonBuilder().create().fromJson(response.body()?.string(), Array<GetUserInfo>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))
                if (getUserInfo.isNotEmpty()) {
                    output(getUserInfo[0])
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Nothing is retried and output is not called, so whatever waits for the user info
                // is never told.
                println("Failed to checkAccount")
            }
        })
    }

    /**
     * activeAlarm and deactiveAlarm differ only in the endpoint name passed to setAlarm.
     */
    fun activeAlarm(websocketUrl: String, tamanUser: String, username: String, password: String, result: (Boolean) -> Unit) {
        setAlarm("activeAlarm", websocketUrl, tamanUser, username, password, result)
    }

    fun deactiveAlarm(websocketUrl: String, tamanUser: String, username: String, password: String, result: (Boolean) -> Unit) {
        setAlarm("deactiveAlarm", websocketUrl, tamanUser, username, password, result)
    }

    // result is true when the server answers with the user's row.
    private fun setAlarm(endpoint: String, websocketUrl: String, tamanUser: String, username: String, password: String, result: (Boolean) -> Unit) {
        val request = post(websocketUrl, endpoint, "tamanUser" to tamanUser, "username" to username, "password" to password)
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // An empty array gives result(false). An unreadable reply or a network failure
                // calls result not at all, so a caller waiting on it must not rely on it being
                // called.
                val user = try { GsonBuilder().create().fromJson(response.body()?.string(), Array<GetUserInfo>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))
                result(user.isNotEmpty())
            }

            override fun onFailure(call: Call, e: IOException) {
                println("Failed to $endpoint")
            }
        })
    }

    /**
     * Fire-and-forget: LoggingCallback closes the response unread and only prints failures.
     */
    fun addUsedRecord(websocketUrl: String, tamanRecordHistory: String, name: String, address: String, time: String) {
        val request = post(websocketUrl, "addUsedRecord", "tamanRecordHistory" to tamanRecordHistory, "name" to name, "address" to address, "time" to time)
        OkHttpClient().newCall(request).enqueue(LoggingCallback("addUsedRecord"))
    }

    /**
     * Asks the server to push "<name> at <address> needs help" to every device subscribed to the
     * tamanUser topic; the message data carries name and address so the sender's device skips it.
     */
    fun sendFcm(tamanUser: String, address: String, name: String) {
        // Every field, the message text included, is sent as a query parameter of a POST whose
        // form body is empty.
        val request = post(getWebsocketURLFromDB(), "sendFcm", "topic" to tamanUser, "title" to "Security Alarm",
            "body" to "$name at $address needs help", "name" to name, "address" to address)
        OkHttpClient().newCall(request).enqueue(LoggingCallback("sendFcm"))
    }

    private class LoggingCallback(private val endpoint: String) : Callback {
        override fun onResponse(call: Call, response: Response) {
            // The body is never read, but closing it releases the connection, which OkHttp
            // requires for every response.
            response.close()
        }

        override fun onFailure(call: Call, e: IOException) {
            println("Failed to $endpoint")
        }
    }

    private fun url(websocketUrl: String, endpoint: String, query: Array<out Pair<String, String>>): HttpUrl {
        // The endpoint is joined with plain concatenation, for example a base ending in a slash
        // plus getUserInfo gives a path ending in /getUserInfo. addQueryParameter percent-encodes
        // each value, so a password such as a&b is sent as a%26b. If the joined string is not a
        // valid URL, parse returns null and the !! throws on the calling thread.
        val builder = HttpUrl.parse(websocketUrl + endpoint)!!.newBuilder()
        for ((name, value) in query) {
            builder.addQueryParameter(name, value)
        }
        return builder.build()
    }

    private fun get(websocketUrl: String, endpoint: String, vararg query: Pair<String, String>): Request {
        return Request.Builder().url(url(websocketUrl, endpoint, query)).build()
    }

    private fun post(websocketUrl: String, endpoint: String, vararg query: Pair<String, String>): Request {
        // OkHttp requires a body for POST, so an empty form body is attached; the actual data is
        // in the URL.
        return Request.Builder().url(url(websocketUrl, endpoint, query)).post(FormBody.Builder().build()).build()
    }

    fun enableSpinner(enable: Boolean) {
        // Posted to the UI thread because callers include OkHttp callbacks. It does nothing when
        // the fragment has no activity.
        activity?.runOnUiThread {
            view!!.findViewById<ProgressBar>(R.id.homePageSpinner).visibility =
                if (enable) View.VISIBLE else View.INVISIBLE
        }
    }

    fun enableBottomMenu(enable: Boolean) {
        activity?.runOnUiThread {
            // Each item view of the menu inside BottomNavigationView is disabled separately, not
            // the navigation view itself. The tests read an item's isEnabled to learn that loading
            // has ended.
            val bn = activity?.findViewById<BottomNavigationView>(R.id.navigation)
                ?.getChildAt(0) as BottomNavigationMenuView
            for (i in 0 until bn.childCount) {
                bn.getChildAt(i).isEnabled = enable
            }
        }
    }
}
