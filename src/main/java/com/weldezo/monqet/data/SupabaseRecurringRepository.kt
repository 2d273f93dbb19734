/*
 * Keeps the signed-in user's recurring expenses in a Supabase table and exposes them as a flow.
 * Each write goes to the table first, then refresh re-reads that user's rows into the in-memory
 * cache. Collectors therefore see server state, and every new collector triggers a fetch before
 * its first value.
 */
package com.weldezo.monqet.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart

private const val TABLE = "recurring_expenses"

class SupabaseRecurringRepository(
    private val client: SupabaseClient,
) : RecurringRepository {

    /**
     * Starts empty, and stays so while no user is signed in, because refresh then returns without
     * touching it.
     */
    private val cache = MutableStateFlow<List<RecurringExpense>>(emptyList())

    override val recurringExpenses: Flow<List<RecurringExpense>> =
        cache.onStart { refresh() }

    override suspend fun addRecurring(
        name: String,
        amount: Double,
        category: Category,
        billingDay: Int,
        period: String,
        billingMonth: Int?,
    ) {
        // With no signed-in user, the insert is skipped silently and no refresh happens.
        val userId = client.auth.currentUserOrNull()?.id ?: return
        client.postgrest.from(TABLE).insert(
            listOf(RecurringExpense(
                name = name,
                amount = amount,
                category = category,
                billingDay = billingDay,
                period = period,
                billingMonth = billingMonth,
                userId = userId,
            ))
        )
        refresh()
    }

    override suspend fun setActive(recurring: RecurringExpense, active: Boolean) {
        client.postgrest.from(TABLE)
            .update({ set("active", active) }) { filter { eq("id", recurring.id) } }
        refresh()
    }

    override suspend fun deleteRecurring(recurring: RecurringExpense) {
        client.postgrest.from(TABLE).delete {
            filter { eq("id", recurring.id) }
        }
        refresh()
    }

    private suspend fun refresh() {
        val userId = client.auth.currentUserOrNull()?.id ?: return
        // Replaces the whole list rather than merging, so rows deleted elsewhere also vanish from
        // the cache.
        cache.value = client.postgrest.from(TABLE)
            .select { filter { eq("user_id", userId) } }
            .decodeList()
    }
}
