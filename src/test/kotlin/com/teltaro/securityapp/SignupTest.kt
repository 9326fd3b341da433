/*
 * Tests of the sign-up screen, reached from the login screen's sign-up button. The fields unlock
 * one after another as the taman code and phone are typed. The username, password and address are
 * checked as they change, and the username and address are checked against the server data of the
 * taman that owns the code. fill() waits for the code lookup and then for those checks to pass
 * before the button is pressed. A valid sign-up stores a user row with the name and address
 * normalised, and that user can then log in.
 */
package com.teltaro.securityapp

import com.teltaro.securityapp.Controller.Homepage.Homepage
import com.teltaro.securityapp.Controller.Login.MainActivity
import com.teltaro.securityapp.Controller.Signup.Signup_screen
import com.teltaro.securityapp.appserver.Phone
import kotlinx.android.synthetic.main.activity_main.signupButton
import kotlinx.android.synthetic.main.activity_signup_screen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignupTest : ServerTest() {

    private fun signupScreen(login: MainActivity): Signup_screen {
        login.signupButton.performClick()
        // follow returns the sign-up screen that the login activity just started.
        return Phone.follow(login)
    }

    private fun fill(screen: Signup_screen, code: String, username: String, password: String, address: String) {
        screen.registerTamanCode.setText(code)
        // Waiting for the lookup before typing the other fields means their checks run with the
        // code's result known.
        waitFor("taman code lookup") { "getTamanInfoByTamanCode" in server.served }
        screen.registerPhone.setText("0125555555")
        screen.registerName.setText("nur aisyah")
        screen.registerUsername.setText(username)
        screen.registerPassword.setText(password)
        screen.registerAddress.setText(address)
        waitFor("username and address checks") {
            // The username must be free, the address must not be blacklisted, and the button must
            // be enabled before the test may press it.
            !screen.usernameExitence && !screen.addressBlacklistedStatus && screen.registerButton.isEnabled
        }
    }

    @Test
    fun registeredUserCanLogIn() {
        val login = start()
        val screen = signupScreen(login)
        fill(screen, "SJP123", "aisyah", "secret1", "jln mawar 20")
        waitFor("taman code accepted") { screen.tamanCodeStatus }
        screen.registerButton.performClick()
        waitFor("registration") { screen.isFinishing }
        assertEquals("Successfully Registered", toast())
        val created = user("SAHJAYAPARK", "aisyah")
        assertEquals("Nur Aisyah", created["name"].asString)
        assertEquals("JALAN MAWAR 20", created["address"].asString)
        // For the address jln mawar 20 the stored code is 20, the house number from the address.
        assertEquals("20", created["code"].asString)

        // Melati's own users and blacklist are checked: ali and Jalan Mawar 13 are Sah Jaya Park's.
        val melati = signupScreen(login)
        // The code is typed and awaited here so its acceptance is known; fill then sets the same
        // code again.
        melati.registerTamanCode.setText("MLT456")
        waitFor("Melati's code") { melati.tamanCodeStatus }
        fill(melati, "MLT456", "ali", "secret1", "jln mawar 13")
        melati.registerButton.performClick()
        waitFor("registration at Melati") { melati.isFinishing }
        assertEquals("JALAN MAWAR 13", user("MELATI", "ali")["address"].asString)

        logIn(login, "Taman Sah Jaya Park", "aisyah", "secret1")
        waitFor("Homepage") { shadowOf(login).peekNextStartedActivity()?.component?.className == Homepage::class.java.name }
        assertEquals("Welcome Nur Aisyah", toast())
    }

    @Test
    fun fieldsEnableInTurnAndBadInputIsRefused() {
        val screen = signupScreen(start())
        // Before a code is typed, the later fields and the button are disabled. performClick still
        // runs the listener, so the refusal toast appears anyway.
        assertFalse(screen.registerPhone.isEnabled || screen.registerName.isEnabled || screen.registerButton.isEnabled)
        screen.registerButton.performClick()
        assertEquals("Failed To Register, Please Check!", toast())

        screen.registerTamanCode.setText("NOPE")
        // Any code text, even an unknown one, unlocks the phone field, and each field then unlocks
        // the next.
        assertTrue(screen.registerPhone.isEnabled)
        screen.registerPhone.setText("0125555555")
        assertTrue(screen.registerName.isEnabled)
        screen.registerName.setText("nur aisyah")
        screen.registerUsername.setText("ali")
        waitFor("taken username") { screen.registerUsernameError.isShown }
        assertEquals("* Existed Username", screen.registerUsernameError.text.toString())
        screen.registerPassword.setText("12345")
        // A five-character password fails the six-character minimum synchronously, so no wait is
        // needed.
        assertEquals("* Minimum 6 Characters", screen.registerPasswordError.text.toString())
        screen.registerAddress.setText("Jln Mawar 13")
        waitFor("blacklisted address") { screen.registerAddressError.isShown }
        assertEquals("* Address Blacklisted", screen.registerAddressError.text.toString())
        screen.registerButton.performClick()
        assertEquals("Failed To Register, Please Check!", toast())

        fill(screen, "NOPE", "aisyah", "secret1", "jln mawar 20")
        screen.registerButton.performClick()
        // With every other field valid, the unknown code alone refuses registration, and the
        // screen stays open.
        assertEquals("Taman Code Error", toast())
        assertFalse(screen.isFinishing)
        // No row was added: the taman keeps the four users of the test data.
        assertEquals(4, server.rows("users", "SAHJAYAPARK").size)
    }
}
