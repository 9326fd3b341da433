// Stand-in for the phone: Robolectric plays it. It starts activities as the launcher and the system
// do, and runs the main thread while the app waits on the network.
package com.teltaro.securityapp.appserver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Phone {

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    fun <T : Activity> launch(): T {
        val context = RuntimeEnvironment.getApplication()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /** Starts the activity that [from] last asked for, as the system does. */
    fun <T : Activity> follow(from: Activity): T {
        // Under Robolectric, startActivity only records the intent and starts nothing; this takes
        // the newest one off that record and builds it.
        return start(shadowOf(from).nextStartedActivity!!)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> start(intent: Intent): T {
        val activity = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    /**
     * Runs the main thread until [condition] holds or [millis] pass; tells whether it held. The
     * phone's clock moves with the real one, so delayed messages (Picasso's batches) are delivered.
     */
    fun waitFor(millis: Long = 10000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
