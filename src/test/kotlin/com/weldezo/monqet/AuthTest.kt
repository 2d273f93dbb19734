/*
 * Drives the login and registration screens end to end with Compose testing. Each test either
 * signs up through a helper or fills the form by its field labels, then waits for the user's
 * greeting or an error line to appear. A session left by signUp opens the app past the login form.
 * Tests that need the form sign out through the repository before launch.
 */
package com.weldezo.monqet

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.weldezo.monqet.data.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.koin.core.context.stopKoin

class AuthTest : AppTest() {
    /** The login form does not scroll, so its fields are filled in place. */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun signOutQuietly() = runBlocking { koin<AuthRepository>().signOut() }

    @Test fun registerSignsInAndGreetsByUsername() {
        launch()
        click("No account yet? Register")
        // A fresh address from uniqueEmail keeps this registration from hitting the taken-email
        // error that the next test expects.
        type("Username", "Deniz"); type("E-mail", uniqueEmail()); type("Password", "secret123")
        click("Register")
        waitForText("Deniz")
    }

    @Test fun takenEmailAndShortPasswordShowTheirOwnMessages() {
        val taken = signUp()
        // The signUp helper leaves its account signed in, so signing out is what makes launch show
        // the login form.
        signOutQuietly()
        launch()
        click("No account yet? Register")
        type("Username", "Deniz"); type("E-mail", taken); type("Password", "secret123")
        click("Register")
        waitForText("This e-mail is already registered.")
        // performTextReplacement overwrites both fields. The second attempt therefore carries a
        // new, free address, and only the short password can fail.
        type("E-mail", uniqueEmail()); type("Password", "abc")
        click("Register")
        waitForText("The password must be at least 6 characters.")
    }

    @Test fun wrongPasswordShowsInvalidCredentialsThenTheRightOneSignsIn() {
        val email = signUp(username = "Mert")
        signOutQuietly()
        launch()
        type("E-mail", email); type("Password", "wrong-one")
        click("Sign in")
        waitForText("Wrong e-mail or password.")
        type("Password", "secret123")
        click("Sign in")
        waitForText("Mert")
    }

    @Test fun sessionIsRestoredAtTheNextStart() {
        signUp(username = "Mert")
        stopKoin()
        // stopKoin drops every singleton, and calling onCreate again rebuilds them as at a cold
        // start. The user can come back only from stored session data.
        ApplicationProvider.getApplicationContext<MonqetApplication>().onCreate()
        launch()
        waitForText("Mert")
    }

    @Test fun signOutInSettingsReturnsToLogin() {
        signUp()
        launch()
        waitForText("Ayla")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Sign out")
        // The sign-out button sits further down the settings list, so it is scrolled into view
        // before the click.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Sign in to your account")
    }
}
