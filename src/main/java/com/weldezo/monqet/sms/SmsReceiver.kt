/*
 * Turns an incoming SMS into a saved expense when automatic entry is switched on. The message
 * parts are joined, and the text is parsed on the main thread. A successful parse hands the work
 * to an IO coroutine. That coroutine waits for the auth session, saves an Expense for the
 * signed-in user and posts a notification. goAsync keeps the broadcast open until the finally
 * block calls finish.
 */
package com.weldezo.monqet.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.weldezo.monqet.R
import com.weldezo.monqet.data.BankSmsParser
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.CategoryClassifier
import com.weldezo.monqet.data.CurrencyPreferences
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ExpenseRepository
import com.weldezo.monqet.notifications.NotificationHelper
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SmsReceiver : BroadcastReceiver(), KoinComponent {

    private val client: SupabaseClient by inject()
    private val expenseRepository: ExpenseRepository by inject()
    private val prefs: CurrencyPreferences by inject()

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        if (!prefs.getSmsAutoEntry()) return

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        // A long SMS arrives as several parts, so joining them with no separator rebuilds the full
        // text; a null body counts as empty.
        val body = messages.joinToString("") { it.messageBody ?: "" }
        // Returning here, before goAsync, means nothing has to be finished when the text does not
        // parse.
        val received = BankSmsParser.parse(body) ?: return

        // Every path must reach pending.finish(), including the early return@launch when there is
        // no user.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Wait until the stored session has been loaded before reading the current user.
                withTimeoutOrNull(10_000) {
                    // After 10 seconds this gives up and carries on; if no user is loaded by then,
                    // no expense is saved.
                    client.auth.sessionStatus.first { it !is SessionStatus.Initializing }
                }
                val userId = client.auth.currentUserOrNull()?.id ?: return@launch
                val category = received.merchant?.let { CategoryClassifier.suggest(it) } ?: Category.OTHER

                expenseRepository.addExpense(
                    Expense(
                        amount = received.amount,
                        category = category,
                        note = received.merchant ?: "",
                        userId = userId,
                    )
                )

                NotificationHelper.ensureChannel(context)
                // The id is the current time in milliseconds modulo 10000, so a time ending in
                // 12345 gives id 2345.
                NotificationHelper.show(
                    context = context,
                    id = (System.currentTimeMillis() % 10000).toInt(),
                    title = context.getString(R.string.sms_auto_added_title),
                    text = context.getString(R.string.sms_auto_added_text, received.merchant ?: "SMS"),
                )
            } catch (e: Exception) {
                // Any failure is logged and dropped, and nothing is retried.
                Log.e("SmsReceiver", "auto-add failed", e)
            } finally {
                pending.finish()
            }
        }
    }
}
