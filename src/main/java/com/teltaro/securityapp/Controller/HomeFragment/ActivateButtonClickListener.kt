/*
 * Handles a tap on the alarm activation button. It hides the help button, starts the spinner and
 * locks the bottom menu, then asks Home to check the account, using the stored websocket URL and
 * these credentials.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import com.teltaro.securityapp.R

class ActivateButtonClickListener(
    private val home: Home,
    private val tamanuser: String,
    private val username: String,
    private val password: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        requireView().findViewById<ImageButton>(R.id.helpButton).visibility =
            View.INVISIBLE
        // The spinner and menu change only when the layout holds homePageSpinner, and the fragment
        // view must exist or requireView throws.
        requireView().findViewById<ProgressBar>(R.id.homePageSpinner)?.apply {
            home.enableSpinner(true)
            home.enableBottomMenu(false)
        }

        home.checkAccount(home.getWebsocketURLFromDB(), tamanuser, username, password, ActivationCheckHandler(home))

    }

    // Root view of the fragment, looked up on every call
    val requireView: () -> View
        get() = { home.view!! }


}
