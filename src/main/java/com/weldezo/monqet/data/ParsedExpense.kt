/*
 * Bundles an amount, Category, note and Long timestamp into one value with data-class equality.
 */
package com.weldezo.monqet.data

data class ParsedExpense(
    val amount: Double,
    val category: Category,
    val note: String,
    val timestamp: Long
)
