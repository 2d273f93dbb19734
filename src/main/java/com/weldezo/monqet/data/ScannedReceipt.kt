/*
 * Receipt result holding amount, currency, merchant, item and category, every field nullable when
 * absent.
 */
package com.weldezo.monqet.data

data class ScannedReceipt(
    val amount: Double?,
    val currency: String?,
    val merchant: String?,
    val item: String?,
    val category: Category?
)
