/*
 * Runs on the UI thread after the account check and stops the spinner first. A blocked account
 * then sees the blocked notice. Otherwise it reads the stored user fields, calls sendFcm and asks
 * Home to activate the alarm, and ActiveAlarmResultHandler takes the result.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.Model.GetUserInfo
import com.teltaro.securityapp.R
import java.text.SimpleDateFormat
import java.util.Date

class ActivationCheckUiUpdate(private val home: Home, private val userInfo: GetUserInfo) : Runnable {

    override fun run() {

        requireView().findViewById<ProgressBar>(R.id.homePageSpinner)?.apply {
            home.enableSpinner(false)
            home.enableBottomMenu(true)
        }

        // Only a blockStatus of exactly 1 counts as blocked; any other value goes on to
        // activation.
        if (userInfo.blockStatus == 1) {
            Toast.makeText(
                home.activity,
                "Your Account Has Been Blocked, Please Contact Admin",
                Toast.LENGTH_SHORT
            ).show()
            requireView().findViewById<ImageView>(R.id.blockImage).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.blockedText).visibility =
                View.VISIBLE
        } else {
            // The credentials come from the local store rather than from the click listener, and
            // home.activity must be non-null here or the cast fails.
            val localDB = LocalDB(home.activity as Context)
            val tamanuser = localDB.readUser("tamanUser")
            val username = localDB.readUser("username")
            val password = localDB.readUser("password")
            val name = localDB.readUser("name")
            val address = localDB.readUser("address")
            val tamanRecordHistory = localDB.readUser("tamanRecordHistory")
            // The timestamp is day-month-year with 24-hour time, taken at this moment and passed
            // on to addUsedRecord along with the other fields.
            val current = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Date())

            home.sendFcm(tamanuser, address, name)
            home.activeAlarm(
                home.getWebsocketURLFromDB(),
                tamanuser,
                username,
                password,
                ActiveAlarmResultHandler(home, tamanRecordHistory, name, address, current)
            )
        }
    }

    // Root view of the fragment, looked up on every call
    val requireView: () -> View
        get() = { home.view!! }
}
