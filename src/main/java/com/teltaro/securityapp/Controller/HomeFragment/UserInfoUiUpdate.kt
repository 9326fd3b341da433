package com.teltaro.securityapp.Controller.HomeFragment

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.teltaro.securityapp.Model.GetUserInfo
import com.teltaro.securityapp.R

/**
 * Applies user info to the home screen. Must run on the UI thread; does nothing once the fragment
 * view is gone.
 */
class UserInfoUiUpdate(private val home: Home,private val userInfo: GetUserInfo) : Runnable {

    override fun run() {
        home.view ?: return

        // The spinner lookup only gates the calls: the spinner and bottom menu are restored only
        // if the layout has homePageSpinner.
        requireView().findViewById<ProgressBar>(R.id.homePageSpinner)?.apply {
            home.enableSpinner(false)
            home.enableBottomMenu(true)
        }

        // A blocked account loses both alarm buttons and the alarm text and sees the blocked
        // notice.
        if (userInfo.blockStatus == 1) {
            Toast.makeText(
                home.activity,
                "Your Account Has Been Blocked, Please Contact Admin",
                Toast.LENGTH_SHORT
            ).show()
            with(requireView()) {
                findViewById<ImageButton>(R.id.helpButton).visibility =
                    View.INVISIBLE
                findViewById<ImageButton>(R.id.okButton).visibility =
                    View.INVISIBLE
                findViewById<TextView>(R.id.alarmText).visibility =
                    View.INVISIBLE
                findViewById<ImageView>(R.id.blockImage).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.blockedText).visibility =
                    View.VISIBLE
            }
        }
        // Otherwise exactly one of helpButton and okButton ends up visible: okButton while an
        // alarm is active, helpButton otherwise.
        else if (userInfo.currentAlarm == 1) {
            with(requireView()) {
                findViewById<ImageButton>(R.id.helpButton)?.apply {
                    visibility = View.INVISIBLE
                    this@with.findViewById<ImageButton>(R.id.okButton).visibility =
                        View.VISIBLE
                }
            }
        } else {
            with(requireView()) {
                findViewById<ImageButton>(R.id.helpButton)?.apply {
                    visibility = View.VISIBLE
                    this@with.findViewById<ImageButton>(R.id.okButton).visibility =
                        View.INVISIBLE
                }
            }
        }
    }

    // Root view of the fragment, looked up on every call
    val requireView: () -> View
        get() = { home.view!! }
}
