/*
 * Mirrors the signed-in user's expenses from the server into an in-memory list, newest first, and
 * derives filtered views and totals from that list. Collecting allExpenses reloads from the server
 * first, and so does collecting expensesSince or totalSince, since both build on it. Adding or
 * deleting writes to the server and then reloads. Without a signed-in user, inserts and reloads
 * are skipped.
 */
package com.weldezo.monqet.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

private const val TABLE = "expenses"

class SupabaseExpenseRepository(private val client: SupabaseClient) : ExpenseRepository {

    private val cache = MutableStateFlow<List<Expense>>(emptyList())

    // Reloads the expenses from the server whenever a collector starts.
    override val allExpenses: Flow<List<Expense>> = cache.onStart { refresh() }

    /**
     * The filter runs on the client over the cached list and keeps timestamps equal to from. For
     * example, from = 1000 keeps 1000 and 1500 but drops 999.
     */
    override fun expensesSince(from: Long): Flow<List<Expense>> =
        allExpenses.map { list -> list.filter { it.timestamp >= from } }

    override fun totalSince(from: Long): Flow<Double> =
        expensesSince(from).map { list -> list.sumOf { it.amount } }

    override suspend fun addExpense(expense: Expense) {
        val userId = client.auth.currentUserOrNull()?.id ?: return
        // The stored row takes the current user's id, overriding any userId the caller set.
        client.postgrest["expenses"].insert(expense.copy(userId = userId))
        refresh()
    }

    override suspend fun deleteExpense(expense: Expense) {
        client.postgrest["expenses"].delete {
            filter { eq("id", expense.id) }
        }
        refresh()
    }

    private suspend fun refresh() {
        val userId = client.auth.currentUserOrNull()?.id ?: return
        cache.value = client.postgrest["expenses"]
            .select {
                filter { eq("user_id", userId) }
                order(column = "timestamp", order = Order.DESCENDING)
            }
            .decodeList<Expense>()
    }
}
