/*
 * Robolectric tests for the About tab and the push-message service. The first test logs in through
 * ServerTest's helpers and switches to About. It then logs out and checks that the saved user is
 * erased and that the login screen stays on its form. The second test saves a user directly and
 * feeds the messaging service two pushes. Only the push whose name and address differ from the
 * saved user may become a notification, and that notification must carry a channel and a tap
 * intent that opens login.
 */
package com.teltaro.securityapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.teltaro.securityapp.Controller.Login.MainActivity
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.appserver.Phone
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AboutAndPushTest : ServerTest() {

    @Test
    fun aboutNamesTheAppAndLogsOut() {
        val homepage = homepage("Taman Sah Jaya Park", "ali", "ali123")
        homepage.findViewById<View>(R.id.navigation_about).performClick()
        // Used as a fixed pause, since the condition never succeeds, so the tab switch can settle
        // before the view lookup.
        Phone.waitFor(100) { false }
        val about = homepage.findViewById<View>(R.id.logoutButton).rootView
        assertNotNull(about.findViewWithText("Security App"))
        homepage.findViewById<View>(R.id.logoutButton).performClick()
        assertEquals("", LocalDB(context).readUser("username"))

        val login = Phone.follow<MainActivity>(homepage)
        waitFor("login form") { login.loginBtn.isShown }
        // After a pause, no further started activity means the login screen did not forward to
        // Homepage, as it does when a user is still saved.
        Phone.waitFor(500) { false }
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    private fun View.findViewWithText(text: String): View? {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches case-insensitive substrings. This filter keeps only a TextView
        // whose whole text equals the wanted string.
        return found.firstOrNull { it is TextView && it.text.toString() == text }
    }

    @Test
    fun pushShowsANotificationUnlessItIsOwn() {
        LocalDB(context).saveUser("Ali Hassan", "ali", "ali123", "JALAN MAWAR 1", "0121111111", "SAHJAYAPARK",
            "SAHJAYAPARK_NOTICE", "SAHJAYAPARK_RECORD", "http://app-server.example:3010/")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)

        service.onMessageReceived(RemoteMessage("Security Alarm", "Ali Hassan at JALAN MAWAR 1 needs help",
            mapOf("name" to "Ali Hassan", "address" to "JALAN MAWAR 1")))
        // This push carries the saved user's own name and address, so the service must post
        // nothing.
        assertEquals(0, notifications.allNotifications.size)

        service.onMessageReceived(RemoteMessage("Security Alarm", "Siti Aminah at JALAN MAWAR 2 needs help",
            mapOf("name" to "Siti Aminah", "address" to "JALAN MAWAR 2")))
        val notification = notifications.allNotifications.single()
        assertEquals("Security Alarm", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Siti Aminah at JALAN MAWAR 2 needs help", notification.extras.getString(Notification.EXTRA_TEXT))
        // A notification posted to a channel that was never created would fail this lookup.
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        val opens: Intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)

        // The new token is checked only through its log line under the NEW TOKEN tag.
        service.onNewToken("token-1")
        assertTrue(ShadowLog.getLogsForTag("NEW TOKEN").any { it.msg.contains("token-1") })
    }
}
