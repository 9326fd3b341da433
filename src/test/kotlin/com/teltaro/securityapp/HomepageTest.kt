/*
 * Tests of Homepage's tab switching, badges and topic subscription, and of the Home tab's alarm
 * buttons. Every test starts from a real login through ServerTest's helpers. Tab switches go
 * through tab(), which waits until the tab's own data has arrived and the bottom menu is enabled
 * again before it reads the fragment holder. The alarm tests press the Home buttons and then check
 * both the screen and the AppServer rows the app's requests changed: the user's fields, the
 * used-record rows and the push rows.
 */
package com.teltaro.securityapp

import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.teltaro.securityapp.Controller.AboutFragment.About
import com.teltaro.securityapp.Controller.HomeFragment.Home
import com.teltaro.securityapp.Controller.Homepage.Homepage
import com.teltaro.securityapp.Controller.NoticeFragment.Notice
import com.teltaro.securityapp.Controller.StatusFragment.Status
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.appserver.Phone
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.android.synthetic.main.activity_homepage.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomepageTest : ServerTest() {

    private fun text(homepage: Homepage, id: Int) = homepage.findViewById<TextView>(id).text.toString()

    private fun tab(homepage: Homepage, item: Int, loaded: () -> Boolean): Fragment {
        homepage.findViewById<View>(item).performClick()
        // The home item being enabled again shows that the menu lock set while a tab loads has
        // been lifted. Reading the fragment any sooner could catch a tab still fetching.
        waitFor("tab $item") { loaded() && homepage.findViewById<View>(R.id.navigation_home).isEnabled }
        return homepage.supportFragmentManager.findFragmentById(R.id.fragmentHolder)!!
    }

    @Test
    fun mainScreenSwapsTabsShowsBadgesAndSubscribes() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The topic subscription is reported only through println, so standard output is captured
        // during login. The finally block restores it even if login fails.
        System.setOut(PrintStream(out, true))
        val homepage = try {
            homepage("Taman Sah Jaya Park", "ali", "ali123")
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("subcribed SAHJAYAPARK"))
        waitFor("badges") { shown(homepage, R.id.badgeCount) && shown(homepage, R.id.notice_badge_count) }
        // The badges reflect the taman's server data: one raised alarm and two notices.
        assertEquals("1", text(homepage, R.id.badgeCount))
        assertEquals("2", text(homepage, R.id.notice_badge_count))

        assertTrue(tab(homepage, R.id.navigation_dashboard) { "getActivatedAlarmQuantity" in server.served } is Status)
        assertTrue(tab(homepage, R.id.navigation_notice) { shown(homepage, R.id.noticeText) } is Notice)
        assertTrue(tab(homepage, R.id.navigation_about) { true } is About)
        assertTrue(tab(homepage, R.id.navigation_home) { shown(homepage, R.id.helpButton) } is Home)
        // Back from the Home tab leaves Homepage open with Home still in the holder.
        homepage.onBackPressed()
        assertFalse(homepage.isFinishing)
        assertTrue(homepage.supportFragmentManager.findFragmentById(R.id.fragmentHolder) is Home)

        // Deleting the saved user makes the next launch stop at the login form instead of
        // forwarding to Homepage.
        LocalDB(context).deleteUser()
        val quiet = homepage("Taman Melati", "mei", "mei123")
        // A fixed pause, after which a taman with no raised alarms and no notices must show
        // neither badge.
        Phone.waitFor(1000) { false }
        assertFalse(shown(quiet, R.id.badgeCount) || shown(quiet, R.id.notice_badge_count))
    }

    @Test
    fun homeShowsTheAlarmState() {
        val idle = homepage("Taman Sah Jaya Park", "ali", "ali123")
        assertTrue(shown(idle, R.id.helpButton))
        assertFalse(shown(idle, R.id.okButton) || shown(idle, R.id.blockedText))
        assertEquals(idle.getString(R.string.activeAlarm), text(idle, R.id.alarmText))

        LocalDB(context).deleteUser()
        // This second account already has its alarm raised in the server data, so Home shows OK
        // instead of help.
        val raised = homepage("Taman Sah Jaya Park", "siti", "siti123")
        assertTrue(shown(raised, R.id.okButton))
        assertFalse(shown(raised, R.id.helpButton))
    }

    @Test
    fun helpButtonRaisesTheAlarm() {
        val homepage = homepage("Taman Sah Jaya Park", "ali", "ali123")
        homepage.findViewById<View>(R.id.helpButton).performClick()
        waitFor("alarm raised") { shown(homepage, R.id.okButton) }
        assertEquals("Activated Alarm", toast())
        assertFalse(shown(homepage, R.id.helpButton))
        assertEquals(homepage.getString(R.string.deactiveAlarm), text(homepage, R.id.alarmText))
        assertEquals(1, user("SAHJAYAPARK", "ali")["currentAlarm"].asInt)
        // server.answer runs the active-alarm query for the taman directly. The pressing account
        // must now appear alongside the one already raised, in this order.
        assertEquals(listOf("ali", "siti"), server.answer("getActivatedAlarmQuantity") { "SAHJAYAPARK" }!!
            .map { it.asJsonObject["username"].asString })
        waitFor("used record") { server.rows("records", "SAHJAYAPARK_RECORD").isNotEmpty() }
        val record = server.rows("records", "SAHJAYAPARK_RECORD").single()
        assertEquals("Ali Hassan", record["name"].asString)
        assertEquals("JALAN MAWAR 1", record["address"].asString)
        // The time is two digits, two digits and four digits separated by dashes, then a space and
        // three colon-separated two-digit fields.
        assertTrue(record["time"].asString.matches(Regex("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d")))
        val push = server.rows("pushes", "SAHJAYAPARK").single()
        assertEquals("Ali Hassan at JALAN MAWAR 1 needs help", push["body"].asString)
        assertEquals(listOf("Ali Hassan", "JALAN MAWAR 1"), listOf(push["name"].asString, push["address"].asString))
    }

    @Test
    fun okButtonClearsTheAlarm() {
        val homepage = homepage("Taman Sah Jaya Park", "siti", "siti123")
        homepage.findViewById<View>(R.id.okButton).performClick()
        // The click listener hides OK before any reply arrives, so this holds right after the
        // click.
        assertFalse(shown(homepage, R.id.okButton))
        waitFor("alarm cleared") { shown(homepage, R.id.helpButton) }
        assertEquals("Deactivated Alarm", toast())
        assertEquals(homepage.getString(R.string.activeAlarm), text(homepage, R.id.alarmText))
        assertEquals(0, user("SAHJAYAPARK", "siti")["currentAlarm"].asInt)
    }

    @Test
    fun blockedAccountKeepsNoAlarmButtonAndRaisesNothing() {
        val homepage = homepage("Taman Sah Jaya Park", "ali", "ali123")
        // The block is set on the server row after Home has loaded, so only the requests made by
        // the help press can see it.
        user("SAHJAYAPARK", "ali").addProperty("blockStatus", 1)
        homepage.findViewById<View>(R.id.helpButton).performClick()
        waitFor("blocked notice") {
            onScreen(homepage.findViewById(R.id.blockedText)) && onScreen(homepage.findViewById(R.id.blockImage))
        }
        assertEquals("Your Account Has Been Blocked, Please Contact Admin", toast())
        assertEquals(0, user("SAHJAYAPARK", "ali")["currentAlarm"].asInt)
        // A blocked press leaves the alarm count at zero and sends no push.
        assertTrue(server.rows("pushes", "SAHJAYAPARK").isEmpty())

        // The alarm is marked raised before returning to Home, yet a blocked account must still
        // see only the blocked notice and no alarm button or text.
        user("SAHJAYAPARK", "ali").addProperty("currentAlarm", 1)
        tab(homepage, R.id.navigation_about) { true }
        tab(homepage, R.id.navigation_home) { shown(homepage, R.id.blockedText) }
        assertFalse(shown(homepage, R.id.helpButton) || shown(homepage, R.id.okButton) || shown(homepage, R.id.alarmText))
    }
}
