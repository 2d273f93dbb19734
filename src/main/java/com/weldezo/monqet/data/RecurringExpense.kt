/*
 * Models a recurring expense, serialized with snake_case billing and user keys, and computes
 * months left before a yearly item renews.
 */
package com.weldezo.monqet.data

import java.util.Calendar
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

const val PERIOD_MONTHLY = "monthly"
const val PERIOD_YEARLY = "yearly"

@Serializable
data class RecurringExpense(
    val id: Long = 0,
    val name: String,
    val amount: Double,
    val category: Category,
    @SerialName("billing_day") val billingDay: Int,
    val active: Boolean = true,
    val period: String = PERIOD_MONTHLY,
    @SerialName("billing_month") val billingMonth: Int? = null,
    @SerialName("user_id") val userId: String = "",
) {
    val isYearly get() = period == PERIOD_YEARLY

    /** For a yearly item: months until next renewal (0 = this month). Null for monthly or without a billing month. */
    fun monthsUntilRenewal(now: Calendar = Calendar.getInstance()): Int? {
        val target = billingMonth ?: return null
        if (!isYearly) return null
        // Calendar.MONTH is zero-based, so adding one matches the 1-12 billingMonth.
        val current = now.get(Calendar.MONTH) + 1
        val diff = target - current
        // Wraps past months into next year: billing month 3 in month 11 gives -8, so 4.
        return if (diff >= 0) diff else diff + 12
    }
}
