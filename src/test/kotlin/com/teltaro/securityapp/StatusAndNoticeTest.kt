/*
 * Tests of the Status and Notice tabs and of tabs surviving a recreated activity. Status lists
 * raised alarms and loads each row's map image through Picasso. Once its socket connects, it
 * follows alarms raised or cleared on the server and updates both its rows and Homepage's badge.
 * alarm() runs an endpoint's server logic directly, as if another phone had pressed a button. The
 * last test recreates Homepage while each tab's request is pending. It then points the saved base
 * URL at a path that answers with an error page.
 */
package com.teltaro.securityapp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teltaro.securityapp.Controller.Homepage.Homepage
import com.teltaro.securityapp.Controller.Login.MainActivity
import com.teltaro.securityapp.Controller.StatusFragment.Status
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.appserver.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StatusAndNoticeTest : ServerTest() {

    private fun rows(homepage: Homepage, list: Int, cell: Int): List<String> {
        val recycler = homepage.findViewById<RecyclerView>(list)
        // Reads only the RecyclerView's current child views, so it sees the rows that are laid
        // out, not the adapter's whole data.
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(cell).text.toString() }
    }

    private fun openTab(homepage: Homepage, item: Int) {
        homepage.findViewById<View>(item).performClick()
    }

    private fun alarm(endpoint: String, username: String, password: String) {
        val query = mapOf("tamanUser" to "SAHJAYAPARK", "username" to username, "password" to password)
        // The server handler looks up each parameter in this map, and getValue throws if it asks
        // for a name that is not given.
        server.answer(endpoint) { query.getValue(it) }
    }

    @Test
    fun statusListsRaisedAlarmsLive() {
        val homepage = homepage("Taman Sah Jaya Park", "ali", "ali123")
        openTab(homepage, R.id.navigation_dashboard)
        waitFor("alarm list") { rows(homepage, R.id.alarmRecyclerView, R.id.user) == listOf("Siti Aminah") }
        val row = homepage.findViewById<RecyclerView>(R.id.alarmRecyclerView).getChildAt(0)
        assertEquals("0122222222", row.findViewById<TextView>(R.id.phone).text.toString())
        assertEquals("JALAN MAWAR 2", row.findViewById<TextView>(R.id.address).text.toString())
        // Picasso's image of the row's imageUrl (the stand-in's 80 x 80 map.png), from the server or its cache
        waitFor("map image") { (row.findViewById<ImageView>(R.id.googleStaticMap).drawable as? BitmapDrawable)?.bitmap?.width == 80 }
        assertFalse(shown(homepage, R.id.noAlarmActivation))

        val status = homepage.supportFragmentManager.findFragmentById(R.id.fragmentHolder) as Status
        // Live changes only reach the list once the socket is connected, so a change made earlier
        // could be missed.
        waitFor("socket") { status.socket.connected() }
        // The password is changed on the server row so that the direct activeAlarm call below
        // matches it.
        user("SAHJAYAPARK", "kumar").addProperty("password", "kumar&123")
        alarm("activeAlarm", "kumar", "kumar&123")
        // The newly raised alarm is appended after the existing row, and the badge count follows
        // the list.
        waitFor("new row") { rows(homepage, R.id.alarmRecyclerView, R.id.user) == listOf("Siti Aminah", "Kumar Raj") }
        waitFor("badge 2") { homepage.findViewById<TextView>(R.id.badgeCount).text.toString() == "2" }
        alarm("deactiveAlarm", "siti", "siti123")
        waitFor("row removed") { rows(homepage, R.id.alarmRecyclerView, R.id.user) == listOf("Kumar Raj") }
        waitFor("badge 1") { homepage.findViewById<TextView>(R.id.badgeCount).text.toString() == "1" }
        alarm("deactiveAlarm", "kumar", "kumar&123")
        // Clearing the last alarm replaces the list with the no-alarm view and hides the badge
        // entirely.
        waitFor("no alarm view") { shown(homepage, R.id.noAlarmActivation) && shown(homepage, R.id.statusview) }
        assertFalse(shown(homepage, R.id.badge))
    }

    @Test
    fun tappedRowNavigatesWithMapsOrWaze() {
        val homepage = homepage("Taman Sah Jaya Park", "ali", "ali123")
        openTab(homepage, R.id.navigation_dashboard)
        waitFor("alarm list") { rows(homepage, R.id.alarmRecyclerView, R.id.user).isNotEmpty() }
        // This is the intent the first choice is expected to start. Registering a resolver for it
        // makes the maps app appear installed.
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=3.0735,101.5188(label)")).setPackage("com.google.android.apps.maps")
        val app = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = maps.`package`; name = "Maps" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(maps, app)

        fun choose(option: Int): Intent {
            homepage.findViewById<RecyclerView>(R.id.alarmRecyclerView).getChildAt(0).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            shadowOf(dialog.listView).performItemClick(option)
            // Choosing an item dismisses the dialog before the intent is started.
            assertFalse(dialog.isShowing)
            return shadowOf(homepage).nextStartedActivity
        }
        val google = choose(0)
        assertEquals(maps.data, google.data)
        assertEquals("com.google.android.apps.maps", google.`package`)
        val waze = choose(1)
        // No resolver is registered for the second choice, and it starts a view of this store
        // page.
        assertEquals("https://play.google.com/store/apps/details?id=com.waze&hl=en", waze.dataString)
    }

    @Test
    fun noticeListsTheTamansNoticesOrThePlaceholder() {
        val homepage = homepage("Taman Sah Jaya Park", "ali", "ali123")
        openTab(homepage, R.id.navigation_notice)
        waitFor("notices") { rows(homepage, R.id.noticeRecyclerView, R.id.noticeText).size == 2 }
        assertEquals("Gate repairs on Saturday, 9am to noon.", rows(homepage, R.id.noticeRecyclerView, R.id.noticeText)[0])
        // With notices present, the empty-board placeholder stays hidden.
        assertFalse(shown(homepage, R.id.noticeboardview) || shown(homepage, R.id.noticeboardviewtext))

        LocalDB(context).deleteUser()
        // The second taman has no notices and no raised alarms, so both tabs show their
        // placeholders.
        val quiet = homepage("Taman Melati", "mei", "mei123")
        openTab(quiet, R.id.navigation_notice)
        waitFor("placeholder") { shown(quiet, R.id.noticeboardview) && shown(quiet, R.id.noticeboardviewtext) }
        openTab(quiet, R.id.navigation_dashboard)
        waitFor("no alarm view") { shown(quiet, R.id.noAlarmActivation) && shown(quiet, R.id.statusview) }
    }

    @Test
    fun tabsOutliveATurnOfThePhoneAndAnErrorPage() {
        homepage("Taman Sah Jaya Park", "ali", "ali123")
        // The phone turns while a tab waits for the server. The old tab's reply finds no view, and
        // so does the restored tab's, which Homepage covers with a new Home.
        val tabs = mapOf(R.id.navigation_home to "getUserInfo", R.id.navigation_notice to "getAllNotice",
            R.id.navigation_dashboard to "getActivatedAlarmQuantity")
        for ((tab, endpoint) in tabs) {
            // the saved user's start goes straight on to Homepage
            val turning = homepageFrom(Phone.launch<MainActivity>())
            // Counting served requests from here on keeps this round apart from earlier traffic.
            val asked = server.served.size
            // The tab is opened and Homepage is recreated while this thread holds the server's
            // lock.
            synchronized(server) {
                openTab(turning, tab)
                waitFor("$endpoint asked for") { endpoint in server.served.drop(asked) }
                turning.recreate()
                // Idling the main looper finishes the recreation before the lock is released.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // At least two replies for the endpoint are needed, one for the old tab's request and
            // one for the restored tab's.
            waitFor("replies to both tabs") { server.served.drop(asked).count { it == endpoint } >= 2 }
        }

        val homepage = homepageFrom(Phone.launch<MainActivity>())
        // The taman's server address now answers each request with an HTML error page.
        LocalDB(context).prefs.edit().putString("websocketURL", "http://app-server.example:3010/gone/").apply()
        openTab(homepage, R.id.navigation_notice)
        // Even a failed reply must hide the notice spinner and enable the menu again, or the user
        // is stuck on the tab.
        waitFor("notice spinner hidden, tabs unlocked") {
            homepage.findViewById<View>(R.id.noticeSpinning)?.visibility == View.INVISIBLE &&
                homepage.findViewById<View>(R.id.navigation_dashboard).isEnabled
        }
        openTab(homepage, R.id.navigation_dashboard)
        waitFor("failure text") {
            // The status tab reports the failure in its no-alarm view.
            homepage.findViewById<TextView>(R.id.noAlarmActivation).text == "Failed to connect server, please check network."
        }
    }
}
