/*
 * Runs on the UI thread to show a deactivation result, reaching Home through the handler that
 * posted it, and acts only when deactivation succeeded.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.teltaro.securityapp.R

class DeactivationUiUpdate(
    private val handler: DeactivationResultHandler,
    private val deactivedAlarm: Boolean
) : Runnable {

    override fun run() {
        // On success the spinner stops, the bottom menu returns, the alarm text shows the activate
        // label and the help button reappears; false does nothing.
        if (deactivedAlarm) {

            handler.home.view!!.findViewById<ProgressBar>(R.id.homePageSpinner)
                ?.apply {
                    this@DeactivationUiUpdate.handler.home.enableSpinner(false)
                    this@DeactivationUiUpdate.handler.home.enableBottomMenu(true)
                }
            handler.home.view!!.findViewById<TextView>(R.id.alarmText).text =
                handler.home.getString(R.string.activeAlarm)
            handler.home.view!!.findViewById<ImageButton>(R.id.helpButton).visibility =
                View.VISIBLE
            Toast.makeText(
                handler.home.activity,
                "Deactivated Alarm",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

}
