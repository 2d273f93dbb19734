/*
 * Holds one spending record for kotlinx.serialization, writing userId under the user_id key and
 * defaulting timestamp to creation time in milliseconds.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Expense(
    val id: Long = 0,
    val amount: Double,
    val category: Category,
    val note: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    @SerialName("user_id") val userId: String = "",
)
