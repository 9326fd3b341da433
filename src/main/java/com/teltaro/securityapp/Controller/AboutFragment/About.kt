/*
 * Shows the about screen from its layout and wires the logout button once the activity exists. A
 * press deletes the saved user from LocalDB first and only then starts the login screen, so the
 * login screen opens with no saved user.
 */
package com.teltaro.securityapp.Controller.AboutFragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.teltaro.securityapp.Controller.Login.MainActivity
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.R

/**
 * Tells what the app is, and logs the user out.
 */
class About : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The lookup waits for onActivityCreated because the fragment's view only exists after
        // onCreateView has returned; the !! assumes the view is still attached when this runs.
        view!!.findViewById<Button>(R.id.logoutButton).setOnClickListener {
            LocalDB(activity as Context).deleteUser()
            // CLEAR_TOP finishes Homepage and opens the login screen anew.
            startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }
}
