/*
 * Keeps the signed-in user's monthly limit per category in an in-memory state flow that mirrors
 * the server table. Collecting budgets reloads the rows first. setBudget writes one row and then
 * reloads, so collectors see the server's view. Both paths do nothing when no user is signed in.
 */
package com.weldezo.monqet.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart

private const val TABLE = "category_budgets"

/** Supabase-backed [BudgetRepository] (PostgreSQL `category_budgets` for the signed-in user). */
class SupabaseBudgetRepository(private val client: SupabaseClient) : BudgetRepository {

    private val cache = MutableStateFlow<Map<Category, Double>>(emptyMap())

    override val budgets: Flow<Map<Category, Double>> = cache.onStart { refresh() }

    override suspend fun setBudget(category: Category, monthlyLimit: Double) {
        val userId = client.auth.currentUserOrNull()?.id ?: return
        client.postgrest.from(TABLE).upsert(
            BudgetRow(category, monthlyLimit, userId),
        ) { onConflict = "user_id,category" }
        refresh()
    }

    private suspend fun refresh() {
        val userId = client.auth.currentUserOrNull()?.id ?: return
        val rows = client.postgrest.from(TABLE).select {
            filter { eq("user_id", userId) }
        }.decodeList<BudgetRow>()
        // An empty result resets the cache to an empty map.
        cache.value = rows.associate { it.category to it.monthlyLimit }
    }
}
