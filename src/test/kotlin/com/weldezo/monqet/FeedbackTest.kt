/*
 * Exercises the feedback dialog against StandIn. A sent message must appear in StandIn's stored
 * feedback, and a quick second send must be rate-limited. A send after the session's token is
 * revoked must show the error line. openAndSend stops the Compose clock from advancing on its own,
 * so every later wait steps frames through waitByFrames and settle.
 */
package com.weldezo.monqet

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.StandIn

class FeedbackTest : AppTest() {
    private fun openAndSend(message: String) {
        // With autoAdvance off, the dialog's animations and delays move only when the helpers
        // advance the clock. It stays off for the rest of the test.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Feedback").performClick()
        waitByFrames("Send feedback")
        settle { click("Suggestion") }
        settle { compose.onNodeWithText("Tell us what you think").performTextInput(message) }
        settle { click("Send") }
    }

    @Test fun sentFeedbackClosesTheDialogAndASecondSendSoonAfterIsRateLimited() {
        signUp()
        launch()
        waitForText("Ayla")
        openAndSend("Love the widget")
        waitByFrames("Sent, thank you!")
        waitByFrames("Send feedback", gone = true)
        val received = StandIn.feedback.last()
        // The stored fields are JSON elements, so toString keeps the quotes that the expected
        // strings include.
        assertEquals("\"Love the widget\"", received["message"].toString())
        assertEquals("\"Suggestion\"", received["category"].toString())

        // This send follows the first at once, so it falls inside the rate-limit window.
        openAndSend("One more thing")
        waitByFrames("Please wait a little before sending again.")
    }

    @Test fun aRefusedSendShowsTheErrorLine() {
        signUp()
        launch()
        waitForText("Ayla")
        // The backend no longer accepts this session's token.
        val token = koin<SupabaseClient>().auth.currentAccessTokenOrNull()
        (URL("${StandIn.url}/auth/v1/logout").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("apikey", "local-anon-key")
            setRequestProperty("Authorization", "Bearer $token")
            // Reading responseCode is what sends the request. The result is not checked.
            responseCode
        }
        openAndSend("Hello")
        waitByFrames("Could not send. Please try again.")
    }
}
