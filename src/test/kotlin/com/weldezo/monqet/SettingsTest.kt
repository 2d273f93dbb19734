/*
 * Drives the settings screen through profile, budgets, currency, CSV and language, checking
 * results in the repositories, the StandIn backend and the app's files. answer replies to the
 * activity's next pending request through its shadow, so each call must follow the tap that
 * started that request. back presses the activity's back dispatcher to return home before amounts
 * are checked there.
 */
package com.weldezo.monqet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.weldezo.monqet.data.AuthRepository
import com.weldezo.monqet.data.BudgetRepository
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ExpenseRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

class SettingsTest : AppTest() {
    private fun openSettings() {
        waitForText("Ayla")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Profile")
    }

    /** Answers the activity's pending request (picker, document) with [uri]. */
    private fun answer(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun profileRenamesChecksThePasswordAndMirrorsTheAvatar() {
        val email = signUp()
        val scenario = launch()
        openSettings()
        fill("Username", "Selin")
        tap("Save username")
        waitForText("Saved.")
        // Too short: refused as at sign-up, and the old password still signs in.
        fill("New password", "abc")
        fill("Confirm new password", "abc")
        tap("Change password")
        waitForText("The password must be at least 6 characters.")
        // The Saved. line from the username change must be gone once the password is refused.
        assertTrue(compose.onAllNodesWithText("Saved.").fetchSemanticsNodes().isEmpty())
        runBlocking {
            koin<AuthRepository>().signOut()
            koin<AuthRepository>().signInWithEmail(email, "secret123")
        }
        fill("New password", "newsecret1")
        fill("Confirm new password", "other")
        // The mismatch shows as soon as the confirmation differs, before Change password is
        // tapped.
        waitForText("The passwords do not match.")
        fill("Confirm new password", "newsecret1")
        tap("Change password")
        waitForText("Saved.")
        runBlocking {
            koin<AuthRepository>().signOut()
            // Signing out and back in with the new password checks that the change reached the
            // backend, not just the form.
            koin<AuthRepository>().signInWithEmail(email, "newsecret1")
        }

        tap("Change photo")
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "pick.jpg")
        photo.writeBytes(javaClass.getResourceAsStream("/receipt.jpg")!!.readBytes())
        answer(scenario, Uri.fromFile(photo))
        val uid = koin<SupabaseClient>().auth.currentUserOrNull()!!.id
        // The upload is stored in StandIn under the user's id. The test polls for it because the
        // upload finishes after the picker returns.
        until { StandIn.objects.containsKey("avatars/$uid/avatar.jpg") }

        // Missing locally, the avatar comes back from Storage at the next start.
        scenario.close()
        val local = File(RuntimeEnvironment.getApplication().filesDir, "avatar.jpg")
        local.delete()
        stopKoin()
        // stopKoin and onCreate rebuild the app as at a cold start, so the avatar must be fetched
        // again into filesDir.
        ApplicationProvider.getApplicationContext<MonqetApplication>().onCreate()
        launch()
        waitForText("Selin")
        until { local.exists() }
    }

    @Test fun budgetsSetTheDailyLimitTheInsightAndTheCategoryBars() {
        signUp()
        runBlocking { koin<ExpenseRepository>().addExpense(Expense(amount = 2000.0, category = Category.FOOD)) }
        val scenario = launch()
        openSettings()
        // The first Save sets the monthly limit and index 1 sets the food row. Only the food row
        // ends up in BudgetRepository.
        fill("Monthly limit (₺)", "3000")
        tap("Save")
        fill("Monthly limit (₺)", "2500", index = 1)
        tap("Save", index = 1)
        until { runBlocking { koin<BudgetRepository>().budgets.first() } == mapOf(Category.FOOD to 2500.0) }
        back(scenario)
        // 3000 over 30 days is 100 a day.
        waitForText("₺100.00")
        // 2000 of 3000 is 66.7%, which is shown as 66.
        waitForText("You have used 66% of your budget; Food leads.")
        waitForText("₺2,000.00 / ₺2,500.00")
    }

    @Test fun currencyRatesComeFromTheProxyAndConvertEveryAmount() {
        signUp()
        runBlocking { koin<ExpenseRepository>().addExpense(Expense(amount = 1000.0, category = Category.FOOD)) }
        val scenario = launch()
        openSettings()
        // 0.029 appearing on screen shows that the rates have arrived.
        until { compose.onAllNodesWithText("0.029").fetchSemanticsNodes().isNotEmpty() }
        tap("$ USD")
        back(scenario)
        waitForText("$29.00")
        click("Scan receipt", unmerged = true)
        // 10 typed in dollars is stored in lira: 10 / 0.029 ≈ 344.83.
        click("1"); click("0")
        compose.onNodeWithText("Note (e.g. Migros)").performTextInput("Migros")
        click("Save Expense")
        until { runBlocking { koin<ExpenseRepository>().allExpenses.first() }.size == 2 }
        // first() takes the newest expense, which is the one just added.
        val added = runBlocking { koin<ExpenseRepository>().allExpenses.first() }.first()
        assertEquals(10 / 0.029, added.amount, 0.001)
    }

    @Test fun csvExportsAndImportsWithTheImportedCount() {
        signUp()
        runBlocking { koin<ExpenseRepository>().addExpense(Expense(amount = 42.0, category = Category.HEALTH, note = "Eczane")) }
        val scenario = launch()
        waitForText("₺42.00")
        openSettings()
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "export.csv")
        tap("Export CSV")
        answer(scenario, Uri.fromFile(out))
        until { out.exists() && out.readText().contains("Eczane") }
        // The header must match exactly. The appended row follows its column order with a quoted
        // note.
        assertTrue(out.readText().startsWith("date,amount,category,note\n"))

        out.appendText("2026-01-05 09:30,15.0,FOOD,\"Simit\"\n")
        tap("Import CSV")
        answer(scenario, Uri.fromFile(out))
        // The file holds the exported row and the appended one, so 2 are imported. The store then
        // holds 3 because the exported row is added again.
        waitForText("2 expenses imported.")
        until { runBlocking { koin<ExpenseRepository>().allExpenses.first() }.size == 3 }
    }

    @Test fun languageSwitchesToTurkish() {
        signUp()
        val scenario = launch()
        openSettings()
        tap("Türkçe")
        // The locale is set app-wide through AppCompatDelegate.
        assertEquals("tr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The system applies the app's locale with a configuration change.
        RuntimeEnvironment.setQualifiers("+tr")
        // Recreating the activity with the tr qualifier makes resources resolve in Turkish.
        scenario.recreate()
        waitForText("Ana sayfa")
        waitForText("Ayarlar")
        tap("Sistem varsayılanı")
        // Choosing the system default empties the app's locale list.
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    /**
     * Returns from settings to home through the back dispatcher.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}
