/*
 * Base class for the Robolectric tests. Before each test it starts a fresh AppServer and collects
 * uncaught exceptions from any thread; after the test it closes the server and fails if anything
 * was collected. The helpers drive the app as a user would. start waits for the login form and
 * taman list, logIn picks a taman from the dialog and submits the credentials, and homepageFrom
 * follows the started Homepage until Home shows one of its alarm states. All waiting goes through
 * Phone.waitFor, and a false result fails with the name of what was awaited.
 */
package com.teltaro.securityapp

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.support.v7.app.AlertDialog
import android.view.View
import com.squareup.picasso.PicassoProvider
import com.teltaro.securityapp.Controller.Homepage.Homepage
import com.teltaro.securityapp.Controller.Login.MainActivity
import com.teltaro.securityapp.appserver.AppServer
import com.teltaro.securityapp.appserver.Phone
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Each test gets a fresh app server stand-in with the data file's contents. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {

    lateinit var server: AppServer
    /** Uncaught on any thread: on a phone each one ends the app. */
    private val crashes = Collections.synchronizedList(ArrayList<Throwable>())
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AppServer()
        // Exceptions on background threads, such as OkHttp callbacks, would otherwise not fail the
        // test. Here they are collected and checked in stopServer.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Registers Picasso's content provider so Picasso can be used inside the Robolectric
        // application.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopServer() {
        server.close()
        // Comparing with an empty list puts every collected throwable into the failure message.
        assertEquals(listOf<Throwable>(), crashes)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        assertTrue("waited for $what", Phone.waitFor(condition = condition))
    }

    /**
     * isShown is true only when the view and all of its ancestors are visible and attached to a
     * window.
     */
    fun shown(homepage: Homepage, id: Int) = homepage.findViewById<View>(id).isShown

    /** Shown and inside the screen's bounds, not pushed off by the views around it. */
    fun onScreen(view: View) = view.isShown && view.getGlobalVisibleRect(Rect())

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * first throws when the taman has no such username. Tests call addProperty on the returned row
     * to change what the server answers afterwards.
     */
    fun user(tamanUser: String, username: String) = server.rows("users", tamanUser).first { it["username"].asString == username }

    /** The launcher's start, up to the login form with the taman names loaded. */
    fun start(): MainActivity {
        val activity = Phone.launch<MainActivity>()
        // The taman list fills from a server reply, so the visible login button alone does not
        // mean a taman can be chosen yet.
        waitFor("login form") { activity.loginBtn.isShown && activity.tamanListArray.isNotEmpty() }
        return activity
    }

    fun chooseTaman(activity: MainActivity, taman: String) {
        activity.chooseTamanButton.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Assumes the dialog lists the tamans in the same order as tamanListArray.
        shadowOf(list).performItemClick(activity.tamanListArray.indexOf(taman))
    }

    fun logIn(activity: MainActivity, taman: String, username: String, password: String) {
        // An empty taman skips the dialog, which is how the no-taman refusal is tested.
        if (taman.isNotEmpty()) chooseTaman(activity, taman)
        activity.loginUsername.setText(username)
        activity.loginPassword.setText(password)
        activity.loginBtn.performClick()
    }

    /** Logs in from the launcher's start and opens Homepage with Home's alarm state shown. */
    fun homepage(taman: String, username: String, password: String): Homepage {
        val login = start()
        logIn(login, taman, username, password)
        return homepageFrom(login)
    }

    /** Opens the Homepage that [from] started, with Home's alarm state shown. */
    fun homepageFrom(from: Activity): Homepage {
        // Login and a saved user's launch both start Homepage asynchronously. The helper waits
        // until a start is recorded before following it.
        waitFor("Homepage to start") { shadowOf(from).peekNextStartedActivity() != null }
        val homepage = Phone.follow<Homepage>(from)
        waitFor("Home's alarm state") {
            listOf(R.id.helpButton, R.id.okButton, R.id.blockedText).any { shown(homepage, it) }
        }
        return homepage
    }
}
