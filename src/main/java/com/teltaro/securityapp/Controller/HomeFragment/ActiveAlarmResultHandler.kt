/*
 * Receives the result of the alarm activation request. It records the use through addUsedRecord on
 * the calling thread, then switches the home screen to its active state on the UI thread, but only
 * when activation succeeded.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.teltaro.securityapp.R

class ActiveAlarmResultHandler(
    private val home: Home,
    private val tamanRecordHistory: String,
    private val name: String,
    private val address: String,
    private val current: String
) :
    (Boolean) -> Unit {
    override fun invoke(activeAlarm: Boolean) {
        // The usage record is added whatever the result, before the switch to the UI thread.
        home.addUsedRecord(
            home.getWebsocketURLFromDB(),
            tamanRecordHistory,
            name,
            address,
            current
        )

        home.activity?.runOnUiThread(object : Runnable {
            override fun run() {
                // A false result leaves the screen as it is; on success the alarm text switches to
                // the deactivate label and okButton appears.
                if (activeAlarm) {
                    home.view!!.findViewById<ProgressBar>(R.id.homePageSpinner)?.apply {
                        home.enableSpinner(false)
                        home.enableBottomMenu(true)
                    }
                    home.view!!.findViewById<TextView>(R.id.alarmText).text =
                        home.getString(R.string.deactiveAlarm)
                    home.view!!.findViewById<ImageButton>(R.id.okButton).visibility =
                        View.VISIBLE
                    Toast.makeText(
                        home.activity,
                        "Activated Alarm",
                        Toast.LENGTH_SHORT
                    ).show()

                }

            }

        })
    }

}
