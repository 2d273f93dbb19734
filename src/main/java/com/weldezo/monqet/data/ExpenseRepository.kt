/*
 * Declares how expenses are observed as flows, including totals and lists from a start time, and
 * how they are added or deleted by suspending calls.
 */
package com.weldezo.monqet.data

import kotlinx.coroutines.flow.Flow

interface ExpenseRepository {
    val allExpenses: Flow<List<Expense>>
    fun totalSince(from: Long): Flow<Double>
    fun expensesSince(from: Long): Flow<List<Expense>>

    suspend fun addExpense(expense: Expense)
    suspend fun deleteExpense(expense: Expense)
}
