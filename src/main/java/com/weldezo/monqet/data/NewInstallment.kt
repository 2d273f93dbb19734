/*
 * Holds the fields for an installment to create, serializable with kotlinx.serialization; several
 * keys take snake_case names in the encoded form.
 */
package com.weldezo.monqet.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded keys are total_amount, start_year, start_month and user_id, while name, months and
 * category keep their property names.
 */
@Serializable
internal data class NewInstallment(
    val name: String,
    @SerialName("total_amount") val totalAmount: Double,
    val months: Int,
    val category: Category,
    @SerialName("start_year") val startYear: Int,
    @SerialName("start_month") val startMonth: Int,
    @SerialName("user_id") val userId: String,
)
