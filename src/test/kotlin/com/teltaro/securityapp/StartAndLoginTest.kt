/*
 * Tests of the launcher screen and of login. With the server reachable and no saved user, launch
 * stops at the login form. A higher newVersion in the server data shows the update notice instead,
 * a saved user goes straight to Homepage, and a closed server gives a failure text. The login
 * tests cover the taman dialog, the fields saved after a successful login, and three refusals.
 * Each launch reads server.data as it is at that moment, so changing it between launches changes
 * what the next launch shows.
 */
package com.teltaro.securityapp

import android.view.View
import com.teltaro.securityapp.Controller.Homepage.Homepage
import com.teltaro.securityapp.Controller.Login.MainActivity
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.appserver.Phone
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartAndLoginTest : ServerTest() {

    @Test
    fun startShowsTheFormTheUpdateNoticeOrHomepage() {
        val current = start()
        // The server-check text is hidden once the check has succeeded.
        assertEquals(View.INVISIBLE, current.checkingServer.visibility)
        assertFalse(current.updateVersionImage.isShown)
        assertNull(shadowOf(current).peekNextStartedActivity())

        // A newVersion of 1.1 makes the next launch show only the update notice; setting 1.0 below
        // restores the normal start.
        server.data.addProperty("newVersion", 1.1)
        val outdated = Phone.launch<MainActivity>()
        waitFor("update notice") { onScreen(outdated.updateVersionImage) && onScreen(outdated.updateVersionText) }
        assertFalse(outdated.loginBtn.isShown || outdated.loginUsername.isShown || outdated.chooseTamanButton.isShown)

        server.data.addProperty("newVersion", 1.0)
        LocalDB(context).saveUser("Ali Hassan", "ali", "ali123", "JALAN MAWAR 1", "0121111111", "SAHJAYAPARK",
            "SAHJAYAPARK_NOTICE", "SAHJAYAPARK_RECORD", "http://app-server.example:3010/")
        val saved = Phone.launch<MainActivity>()
        waitFor("Homepage") { shadowOf(saved).peekNextStartedActivity()?.component?.className == Homepage::class.java.name }
    }

    @Test
    fun startWithTheServerDownSaysSo() {
        // Closing the server before launch makes the start-up check fail.
        server.close()
        val activity = Phone.launch<MainActivity>()
        waitFor("failure text") { activity.checkingServer.text == "Failed to connect server" }
        assertFalse(activity.loginBtn.isShown)
    }

    @Test
    fun chooseTamanListsEveryTamanAndLabelsTheButton() {
        val activity = start()
        // Both tamans of the server data, in the server's order.
        assertEquals(listOf("Taman Sah Jaya Park", "Taman Melati"), activity.tamanListArray)
        chooseTaman(activity, "Taman Melati")
        assertEquals("Taman Melati", activity.chooseTamanButton.text.toString())
    }

    @Test
    fun logInSavesTheUserAndOpensHomepage() {
        val activity = start()
        logIn(activity, "Taman Sah Jaya Park", "ali", "ali123")
        waitFor("Homepage") { shadowOf(activity).peekNextStartedActivity()?.component?.className == Homepage::class.java.name }
        assertEquals("Welcome Ali Hassan", toast())
        val db = LocalDB(context)
        // Login stores the user's own fields, the taman's two topic names and record name, and the
        // server base URL that later requests use.
        assertEquals(
            listOf("Ali Hassan", "ali", "ali123", "JALAN MAWAR 1", "0121111111", "SAHJAYAPARK", "SAHJAYAPARK_NOTICE",
                "SAHJAYAPARK_RECORD", "http://app-server.example:3010/"),
            listOf("name", "username", "password", "address", "phoneNumber", "tamanUser", "tamanNotice",
                "tamanRecordHistory", "websocketURL").map { db.readUser(it) })
    }

    @Test
    fun logInRefusesNoTamanAWrongPasswordAndABlockedAccount() {
        val activity = start()
        // The missing taman is refused at once, before any request, so no wait is needed.
        logIn(activity, "", "ali", "ali123")
        assertEquals("Please Select A Taman", toast())

        logIn(activity, "Taman Sah Jaya Park", "ali", "wrong")
        waitFor("login error") { toast() == "Login Error, Please Check Username and Password" }

        // This account is blocked in the test data. The refusal saves nothing locally and starts
        // no other screen.
        logIn(activity, "Taman Sah Jaya Park", "bob", "bob123")
        waitFor("blocked notice") { toast() == "Your Account Is Blocked, Please Contact Admin For Help" }
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertEquals("", LocalDB(context).readUser("name"))
    }
}
