/*
 * Serializable record of one category's monthly limit, with two fields under snake_case serial
 * names.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class BudgetRow(
    val category: Category,
    @SerialName("monthly_limit") val monthlyLimit: Double,
    @SerialName("user_id") val userId: String = "",
)
