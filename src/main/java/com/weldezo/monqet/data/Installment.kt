/*
 * An installment plan split evenly over months from a start year and month, with the months left
 * counted against a calendar.
 */
package com.weldezo.monqet.data

import java.util.Calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Installment(
    val id: String = "",
    val name: String,
    @SerialName("total_amount") val totalAmount: Double,
    val months: Int,
    val category: Category,
    @SerialName("start_year") val startYear: Int,
    @SerialName("start_month") val startMonth: Int,
    @SerialName("user_id") val userId: String = "",
) {
    val monthlyAmount: Double get() = totalAmount / months

    private fun monthsElapsed(now: Calendar = Calendar.getInstance()): Int {
        val nowYear = now.get(Calendar.YEAR)
        // Calendar months start at 0, so add 1 before comparing with startMonth.
        val nowMonth = now.get(Calendar.MONTH) + 1
        return (nowYear - startYear) * 12 + (nowMonth - startMonth)
    }

    /**
     * Starting in month 11, now month 2 of the next year gives 3 elapsed, so a 12-month plan has 9
     * left; results clamp to 0..months.
     */
    fun remainingMonths(now: Calendar = Calendar.getInstance()): Int =
        (months - monthsElapsed(now)).coerceIn(0, months)

    fun isActive(now: Calendar = Calendar.getInstance()): Boolean =
        remainingMonths(now) > 0
}
