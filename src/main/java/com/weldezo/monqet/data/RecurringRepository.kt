/*
 * Defines storage for recurring expenses: a flow of the current list, plus suspending calls to
 * add, toggle active and delete entries.
 */
package com.weldezo.monqet.data

import kotlinx.coroutines.flow.Flow

interface RecurringRepository {
    val recurringExpenses: Flow<List<RecurringExpense>>
    suspend fun addRecurring(
        name: String, amount: Double, category: Category,
        billingDay: Int, period: String = PERIOD_MONTHLY, billingMonth: Int? = null,
    )
    suspend fun setActive(recurring: RecurringExpense, active: Boolean)
    suspend fun deleteRecurring(recurring: RecurringExpense)
}
