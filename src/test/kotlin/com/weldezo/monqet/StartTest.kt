/*
 * Launches the app and waits for the sign-in prompt and the register link.
 */
package com.weldezo.monqet

import org.junit.Test

class StartTest : AppTest() {
    @Test fun signedOutStartShowsLogin() {
        launch()
        waitForText("Sign in to your account")
        waitForText("No account yet? Register")
    }
}
