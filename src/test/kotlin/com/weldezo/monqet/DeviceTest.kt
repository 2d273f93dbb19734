/*
 * Runs the app's background entry points against Robolectric shadows. These are SMS broadcasts
 * built from raw PDUs, the Glance widget rendered into real views, the reminder alarm fired by
 * hand and the biometric prompt answered by its shadow. Settings are flipped by a toggle's
 * position on the settings screen, so toggleInSettings depends on the order of those switches.
 * Results are read from the repository, shared preferences and the shadow notification and alarm
 * managers. until polls for them because the work finishes after the triggering call returns.
 */
package com.weldezo.monqet

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.provider.Telephony
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.glance.appwidget.compose
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ExpenseRepository
import com.weldezo.monqet.notifications.ReminderReceiver
import com.weldezo.monqet.widget.MonqetWidget
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The jobs that start outside the screen: bank SMS, the widget, reminders and the app lock. */
class DeviceTest : AppTest() {
    /**
     * These are getters, so each use reads the application and the notifications posted up to that
     * moment.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun toggleInSettings(index: Int) {
        waitForText("Ayla")
        compose.onNodeWithContentDescription("Settings").performClick()
        // Toggles are picked by position among all toggleable nodes. The tests use index 0 for the
        // SMS switch and index 1 for the app lock.
        compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()
    }

    /** A GSM SMS-DELIVER PDU from a bank's number, its text in UCS-2. */
    private fun pdu(text: String): ByteArray {
        // UTF-16 big-endian gives the two-byte form that a UCS-2 SMS body carries.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // The last header byte holds the body length in bytes, and the body follows directly after
        // it.
        return byteArrayOf(0x00, 0x04, 0x07, 0x81.toByte(), 0x44, 0x04, 0x21, 0xF3.toByte(), 0x00, 0x08,
            0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00, body.size.toByte()) + body
    }

    private fun smsIntent(text: String) = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", arrayOf<Any>(pdu(text))).putExtra("format", "3gpp")

    @Test fun spendingSmsBecomesAnExpenseAndANotification() {
        signUp()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS)
        launch()
        toggleInSettings(0)
        // An incoming transfer is sent first and must be ignored. If it too became an expense,
        // single() below would fail.
        app.sendBroadcast(smsIntent("Hesabinizdan 500 TL havale gelen"))
        app.sendBroadcast(smsIntent("17/12 tarihinde MIGROS tarafından 245,50 TL harcama yapildi"))
        // The test polls until the receiver's write appears in the repository.
        until { runBlocking { koin<ExpenseRepository>().allExpenses.first() }.isNotEmpty() }
        val added = runBlocking { koin<ExpenseRepository>().allExpenses.first() }.single()
        assertEquals(245.5, added.amount, 0.0)
        // Only the merchant name in the text can lead to MARKET. The note is expected to be that
        // merchant name.
        assertEquals(Category.MARKET, added.category)
        assertEquals("MIGROS", added.note)
        until { notifications.isNotEmpty() }
        assertEquals("Expense added from SMS", shadowOf(notifications.last()).contentTitle)
    }

    @Test fun widgetShowsTodayAgainstTheDailyLimitAndItsPlusOpensTheAddSheet() {
        signUp()
        runBlocking { koin<ExpenseRepository>().addExpense(Expense(amount = 120.0, category = Category.FOOD)) }
        val scenario = launch()
        waitForText("₺120.00")
        val prefs = app.getSharedPreferences("monqet_prefs", Context.MODE_PRIVATE)
        // waitForIdle runs inside the poll so the widget's stored float total can reach 120. The
        // limit of 500 is the daily share of the default monthly budget.
        compose.waitUntil(15_000) { compose.waitForIdle(); prefs.getFloat("widget_today", 0f) == 120f }
        assertEquals(500f, prefs.getFloat("widget_limit", 0f))
        // compose builds the widget's RemoteViews, and apply inflates them under a FrameLayout so
        // the texts can be read as ordinary views.
        val views = runBlocking { MonqetWidget().compose(app) }.apply(app, FrameLayout(app))
        val texts = mutableListOf<String>()
        // A depth-first walk that gathers the text of every TextView under the given view.
        fun collect(v: android.view.View) {
            if (v is TextView) texts += v.text.toString()
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(views)
        // The widget shows whole lira and a full-width plus sign. The gathered texts go into the
        // failure message.
        assertTrue(texts.toString(), texts.containsAll(listOf("Today", "₺120 / ₺500", "＋")))

        scenario.close()
        // The first scenario is closed so only one activity runs. A fresh launch carrying open_add
        // must open the add sheet directly.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("open_add", true))
        waitForText("New expense")
    }

    @Test fun signInSchedulesTheDailyReminderThatPostsANotification() {
        signUp()
        launch()
        waitForText("Ayla")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm is scheduled after sign-in without the test calling anything, so it is polled
        // for.
        until { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation!!).savedIntent.component!!.className)
        // Sending the alarm's PendingIntent delivers to ReminderReceiver, as the alarm would when
        // it fires.
        alarm.operation!!.send()
        until { notifications.isNotEmpty() }
        assertEquals("Daily reminder", shadowOf(notifications.single()).contentTitle)
    }

    @Test fun appLockAsksToUnlockAtTheNextStartAndSuccessOpensTheApp() {
        signUp()
        val first = launch()
        toggleInSettings(1)
        // The test waits for the toggle to reach the preferences before closing, so the next
        // launch reads the lock as on.
        until { koin<com.weldezo.monqet.data.CurrencyPreferences>().appLock }
        first.close()
        // Set before the second launch so the shadow reports weak biometrics or a device
        // credential as available.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        launch()
        waitForText("Unlock")
        // While the app is locked, the greeting must be absent from the semantics tree, not merely
        // hidden.
        compose.onAllNodesWithText("Ayla").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        // The prompt appears some time after the lock screen, so the test polls for it before the
        // shadow completes it successfully.
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("Ayla")
    }
}
