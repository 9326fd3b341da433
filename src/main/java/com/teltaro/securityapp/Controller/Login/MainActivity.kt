/*
 * Runs the login screen. On start it hides the login controls, asks the server for the newest app
 * version and, at the same time, for the list of taman names. The version reply either shows an
 * update notice or brings the controls back, and it skips straight to Homepage when LocalDB
 * already holds a name. A login chains three steps: taman info, then an account lookup, then
 * saving to LocalDB. All network callbacks arrive on OkHttp threads, so any view work goes through
 * runOnUiThread. enableSpinner does this switch itself, but checkingServer does not.
 */
package com.teltaro.securityapp.Controller.Login

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.teltaro.securityapp.Controller.Homepage.Homepage
import com.teltaro.securityapp.Controller.Signup.Signup_screen
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.Model.AppVersion
import com.teltaro.securityapp.Model.GetTamanInfo
import com.teltaro.securityapp.Model.GetUserInfo
import com.teltaro.securityapp.Model.TamanName
import com.teltaro.securityapp.R
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.io.IOException
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_main.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use. cancelAll there clears every notification this
     * app has posted each time the screen opens.
     */
    lateinit var notificationManager : NotificationManager

    /**
     * Stays empty until the chooser dialog sets it. loginBtnClicked refuses to send any request
     * while it is empty.
     */
    private var choosedTaman: String = ""
    /**
     * Filled only by getAllTamanName, on the UI thread. The chooser indexes it by the clicked
     * position, so it must keep the same order as the array the dialog shows. If the fetch has not
     * finished, the dialog opens with no items.
     */
    val tamanListArray = ArrayList<String>()

    /**
     * Compared with the server's newVersion using a plain greater-than. For example, a server
     * value of 1.1 shows the update notice, while 1.0 continues to login.
     */
    val currentVersion = 1.0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        val localDB = LocalDB(this)
        // Read before any network call. An empty string means no saved login, so the version
        // callback below only auto-opens Homepage when this is non-empty.
        val localUsername = localDB.readUser("name")

        // Called directly because onCreate already runs on the UI thread. Later calls from
        // callbacks must be wrapped.
        checkingServer(true)
        enableSpinner(true)

        // This lambda runs on an OkHttp thread and only when the server returns a non-empty array.
        // That is why the view changes below are wrapped in runOnUiThread.
        getAppVersion {
            enableSpinner(false)
            if (it.newVersion > currentVersion) {
                runOnUiThread {
                    loginUsername.visibility = View.INVISIBLE
                    loginPassword.visibility = View.INVISIBLE
                    loginBtn.visibility = View.INVISIBLE
                    chooseTamanButton.visibility = View.INVISIBLE
                    signupButton.visibility = View.INVISIBLE
                    updateVersionImage.visibility = View.VISIBLE
                    updateVersionText.visibility = View.VISIBLE
                }
            }
            else {

                runOnUiThread {
                    checkingServer(false)
                }
                // A saved name skips the login form entirely. The form is still made visible
                // first, so pressing back returns to a usable screen.
                if (localUsername != "") {
                    val homepageIntent = Intent(this, Homepage::class.java)
                    startActivity(homepageIntent)
                }

            }
        }

        // Enqueued straight after the version request. The two replies can arrive in either order.
        getAllTamanName()

    }

    fun signupBtnClicked (view: View) {

        val signupIntent = Intent(this, Signup_screen::class.java)
        startActivity(signupIntent)

    }

    /**
     * Drives the whole login chain. Every exit path must call enableSpinner(false), because the
     * spinner is turned on at the top.
     */
    fun loginBtnClicked (view: View) {
        enableSpinner(true)
        val username = loginUsername.text.toString()
        val password = loginPassword.text.toString()

        if (choosedTaman.isEmpty()) {
            enableSpinner(false)
            Toast.makeText(this, "Please Select A Taman", Toast.LENGTH_SHORT).show()
        }

        else {
            // The taman record supplies websocketURL and tamanUserList. The account request is
            // built from these rather than from the taman name.
            getTamanInfoByTamanName(choosedTaman) { tamanuserinfo ->

                checkAccount(tamanuserinfo.websocketURL, tamanuserinfo.tamanUserList, username, password) {founduser ->

                    if (founduser.blockStatus == 0) {
                        // SAVE USER INFO IN LOCALDB
                        val localDB = LocalDB(this)

                        // Only blockStatus 0 reaches this point. The user fields and the taman
                        // fields are stored together in one saveUser call.
                        localDB.saveUser(name = founduser.name,
                            username = founduser.username,
                            password = founduser.password,
                            address = founduser.address,
                            phoneNumber = founduser.phoneNumber,
                            tamanUser = tamanuserinfo.tamanUserList,
                            tamanNotice = tamanuserinfo.tamanNotice,
                            tamanRecordHistory = tamanuserinfo.tamanRecordHistory,
                            websocketURL = tamanuserinfo.websocketURL)

                        // The greeting reads the name back from LocalDB, so it shows what was
                        // actually stored.
                        val localUsername = localDB.readUser("name")

                        enableSpinner(false)
                        Toast.makeText(this, "Welcome ${localUsername}", Toast.LENGTH_SHORT).show()
                        val homepageIntent = Intent(this, Homepage::class.java)
                        startActivity(homepageIntent)
                    }
                    else {
                        enableSpinner(false)
                        Toast.makeText(this, "Your Account Is Blocked, Please Contact Admin For Help", Toast.LENGTH_SHORT).show()
                    }
                }


            }
        }

    }

    fun chooseTamanButtonClicked (view: View) {

        // Declared lateinit because the click lambda refers to the dialog before builder.create()
        // assigns it. The lambda can only fire after show(), so the dialog is set by then.
        lateinit var dialog: AlertDialog

        // Copies the list for the builder. Names are only ever appended, so each clicked index
        // also points to the same name in tamanListArray.
        val tamanList = tamanListArray.toTypedArray()

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Choose a Taman.")

        // Passing -1 preselects nothing. The dialog closes on the first pick.
        builder.setSingleChoiceItems(tamanList, -1) { _, which ->
            this.choosedTaman = tamanListArray[which]
            chooseTamanButton.text = choosedTaman
            chooseTamanButton.setBackgroundColor(Color.parseColor("#333333"))
            Toast.makeText(this, choosedTaman, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialog = builder.create()
        dialog.show()


    }

    /**
     * Returns only the first AppVersion in the server's array. If the array is empty, result is
     * never called.
     */
    private fun getAppVersion (result: (AppVersion) -> Unit){

        val url = "http://app-server.example:3010/getAppVersion"

        val okhttpClient = OkHttpClient()
        val request = Request.Builder().url(url).build()

        okhttpClient.newCall(request).enqueue(object: Callback {

            override fun onResponse(call: Call, response: okhttp3.Response) {

                val body = response?.body()?.string()
                val gsonBuilder = GsonBuilder().create()
                // A missing body, a null parse result and a JsonParseException all become null
                // here. Null is then routed to onFailure, so the user sees the network message.
                val getAppVersion = try { gsonBuilder.fromJson(body, Array<AppVersion>::class.java)?.toList() } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                if (getAppVersion.isNotEmpty()) {

                    result(getAppVersion[0])
                }

            }

            // Also reached from onResponse for unreadable replies. It replaces the checking-server
            // text so the screen no longer looks like it is waiting.
            override fun onFailure(call: Call, e: IOException) {

                println("Failed to get App Version")
                enableSpinner(false)

                this@MainActivity.runOnUiThread{
                    val checkinServerText = findViewById<TextView>(R.id.checkingServer)
                    checkinServerText.text = "Failed to connect server"
                    Toast.makeText(this@MainActivity, "Please Check Network", Toast.LENGTH_SHORT).show()
                }

            }


        })

    }

    /**
     * Called once from onCreate. Each call appends to tamanListArray without clearing it, so a
     * second call would add the names again.
     */
    private fun getAllTamanName () {

        val url = "http://app-server.example:3010/getTamanName"

        val okhttpClient = OkHttpClient()
        val request = Request.Builder().url(url).build()

        okhttpClient.newCall(request).enqueue(object: Callback {

            override fun onResponse(call: Call, response: okhttp3.Response) {

                val body = response?.body()?.string()
                val gsonBuilder = GsonBuilder().create()
                val getTamanName = try { gsonBuilder.fromJson(body, Array<TamanName>::class.java)?.toList() } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                // the choose dialog reads the list on the UI thread
                runOnUiThread {
                    for (taman in getTamanName) {

                        tamanListArray.add(taman.tamanName)

                    }
                }

            }

            override fun onFailure(call: Call, e: IOException) {

                enableSpinner(false)
                this@MainActivity.runOnUiThread{
                    Toast.makeText(this@MainActivity, "Please Check Network", Toast.LENGTH_SHORT).show()
                }
                println("Failed to get taman name")

            }


        })

    }

    /**
     * Calls complete with the first match only. Failures just hide the spinner without a message.
     */
    private fun getTamanInfoByTamanName (tamanName : String, complete: (GetTamanInfo) -> Unit) {

        val okhttpClient = OkHttpClient()
        // The name is form-encoded, so "Taman Jaya" is sent as "Taman+Jaya".
        val url = "http://app-server.example:3010/getTamanInfoByTamanName?tamanName=${URLEncoder.encode(tamanName, "UTF-8")}"
        val request = Request.Builder().url(url).build()

        okhttpClient.newCall(request).enqueue(object: Callback{

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val body = response?.body()?.string()
                val gsonBuilder = GsonBuilder().create()
                val getTamanInfo = try { gsonBuilder.fromJson(body, Array<GetTamanInfo>::class.java)?.toList() } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                if (getTamanInfo.isNotEmpty()) {

                    complete(getTamanInfo[0])

                }

            }

            override fun onFailure(call: Call, e: IOException) {
                enableSpinner(false)
                println("Failed to get tamanUserList")
            }

        })


    }

    /**
     * The path is appended directly to websocketUrl, so that URL must end with a slash, for
     * example base "/" + "getUserInfo?...". Username and password are URL-encoded, while tamanUser
     * is inserted as given.
     */
    fun checkAccount (websocketUrl: String, tamanUser: String, username: String, password: String, output: (GetUserInfo) -> Unit) {

        val okhttpClient = OkHttpClient()
        val url = "${websocketUrl}getUserInfo?tamanUser=${tamanUser}&username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val request = Request.Builder().url(url).build()

        okhttpClient.newCall(request).enqueue(object: Callback{

            override fun onResponse(call: Call, response: Response) {

                val body = response?.body()?.string()

                val gsonBuilder = GsonBuilder().create()
                val getusername = try { gsonBuilder.fromJson(body, Array<GetUserInfo>::class.java)?.toList() } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                // Both branches run on the UI thread, so output can show Toasts and start
                // activities.
                this@MainActivity.runOnUiThread {
                    // An empty array means no account matched these credentials for this taman.
                    if (getusername.isNotEmpty()) {

                        output(getusername[0])

                    }
                    else {
                        enableSpinner(false)
                        Toast.makeText(this@MainActivity, "Login Error, Please Check Username and Password", Toast.LENGTH_SHORT).show()
                    }
                }


            }

            // This branch shows no Toast. Only the spinner is hidden.
            override fun onFailure(call: Call, e: IOException) {
                enableSpinner(false)
                println("Failed to checkAccount")
            }
        })




    }

    /**
     * Safe to call from any thread because it always posts to the UI thread. For that reason the
     * OkHttp callbacks use it directly.
     */
    fun enableSpinner (enable: Boolean) {

        // OkHttp's callbacks call this from their own thread
        runOnUiThread {
            val spinner = findViewById<ProgressBar>(R.id.homeSpinner)
            spinner.visibility = if (enable) { View.VISIBLE} else { View.INVISIBLE}
        }

    }

    /**
     * Touches views directly, so it must run on the UI thread. The login controls and the
     * checking-server text are always set to opposite visibility.
     */
    fun checkingServer (enable: Boolean) {

        if (enable) {
            loginUsername.visibility = View.INVISIBLE
            loginPassword.visibility = View.INVISIBLE
            loginBtn.visibility = View.INVISIBLE
            chooseTamanButton.visibility = View.INVISIBLE
            signupButton.visibility = View.INVISIBLE
            checkingServer.visibility = View.VISIBLE

        }
        else {
            loginUsername.visibility = View.VISIBLE
            loginPassword.visibility = View.VISIBLE
            loginBtn.visibility = View.VISIBLE
            chooseTamanButton.visibility = View.VISIBLE
            signupButton.visibility = View.VISIBLE
            checkingServer.visibility = View.INVISIBLE
        }
    }
}
