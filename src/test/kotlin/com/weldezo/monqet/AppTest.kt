package com.weldezo.monqet

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.weldezo.monqet.data.AuthRepository
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import androidx.test.espresso.AppNotIdleException
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import standin.StandIn

/** Runs the app's own MonqetApplication and MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun startStandIn() {
        StandIn.start()
    }

    @After fun stopApp() {
        IdlingPolicies.setMasterPolicyTimeout(60, TimeUnit.SECONDS)
        stopKoin()
        Preferences.userRoot().clear()
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun uniqueEmail() = "u${UUID.randomUUID().toString().take(8)}@example.com"

    /** Registers and signs in a new user through the app's own AuthRepository. */
    fun signUp(username: String = "Ayla", email: String = uniqueEmail()): String {
        runBlocking { koin<AuthRepository>().signUpWithEmail(username, email, "secret123") }
        return email
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs the main looper until [condition] holds, for work that no screen waits on. */
    fun until(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition never held")
    }

    /**
     * For a dialog, whose window keeps Compose from settling under the test clock in Robolectric:
     * frames are advanced by hand until [text] shows, or is gone.
     */
    fun waitByFrames(text: String, gone: Boolean = false) {
        compose.mainClock.autoAdvance = false
        repeat(300) { i ->
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            if (i >= 5 && settle { compose.onAllNodesWithText(text).fetchSemanticsNodes() }.isNotEmpty() != gone) return
            Thread.sleep(20)
        }
        throw AssertionError("'$text' ${if (gone) "still shows" else "never showed"}")
    }

    /** Runs [action] again while the dialog's window keeps Compose from settling for a moment. */
    fun <T> settle(action: () -> T): T {
        IdlingPolicies.setMasterPolicyTimeout(1, TimeUnit.SECONDS)
        repeat(30) {
            try { return action() } catch (_: AppNotIdleException) { }
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
        }
        return action()
    }

    /** Scrolls to the [index]th node with [text] and taps it. */
    fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** Scrolls to the [index]th field labelled [label] and replaces its text. */
    fun fill(label: String, text: String, index: Int = 0) =
        compose.onAllNodesWithText(label)[index].performScrollTo().performTextReplacement(text)

    fun click(text: String, unmerged: Boolean = false) = compose.onNodeWithText(text, useUnmergedTree = unmerged).performClick()
}
