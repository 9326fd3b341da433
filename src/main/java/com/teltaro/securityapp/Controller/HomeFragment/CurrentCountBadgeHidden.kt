/*
 * Hides the badge image and its count text, looked up among the activity's views; each step is
 * skipped when the activity is gone or the view is not found.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teltaro.securityapp.R

class CurrentCountBadgeHidden(private val updater: CurrentCountUpdater) : Runnable {

    override fun run() {
        updater.home.activity?.findViewById<ImageView?>(R.id.badge)?.apply {
            visibility = View.INVISIBLE
        }
        updater.home.activity?.findViewById<TextView?>(R.id.badgeCount)?.apply {
            visibility = View.INVISIBLE
        }
    }

}
