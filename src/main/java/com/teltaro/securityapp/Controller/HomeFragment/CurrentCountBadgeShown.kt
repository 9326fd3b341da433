/*
 * Shows the badge image and count text and writes the count into it, so a count of 7 displays "7";
 * a missing activity or view skips that step.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teltaro.securityapp.R

class CurrentCountBadgeShown(
    private val updater: CurrentCountUpdater,
    private val count: Int
) : Runnable {

    override fun run() {
        updater.home.activity?.findViewById<ImageView?>(R.id.badge)?.apply {
            visibility = View.VISIBLE
        }
        updater.home.activity?.findViewById<TextView?>(R.id.badgeCount)?.apply {
            visibility = View.VISIBLE
        }
        updater.home.activity?.findViewById<TextView?>(R.id.badgeCount)?.apply {
            text = count.toString()
        }
    }

}
