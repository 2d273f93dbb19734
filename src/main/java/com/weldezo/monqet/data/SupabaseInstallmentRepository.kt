/*
 * Mirrors the signed-in user's rows in a Supabase Postgrest table into an in-memory state flow.
 * Collecting the flow first reloads those rows. Each add, update or delete writes to the table and
 * then reloads, so the cache follows the server after every write.
 */
package com.weldezo.monqet.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart
import java.util.Calendar

private const val TABLE = "installments"

class SupabaseInstallmentRepository(private val client: SupabaseClient) : InstallmentRepository {

    private val cache = MutableStateFlow<List<Installment>>(emptyList())

    override val installments: Flow<List<Installment>> = cache.onStart { refresh() }

    override suspend fun addInstallment(name: String, totalAmount: Double, months: Int, category: Category) {
        // Without a signed-in user, nothing is inserted or refreshed.
        val userId = client.auth.currentUserOrNull()?.id ?: return
        // Calendar months count from zero, so the start month is stored as 1 to 12; for example,
        // March becomes 3.
        val now = Calendar.getInstance()
        client.postgrest.from(TABLE).insert(
            NewInstallment(
                name = name,
                totalAmount = totalAmount,
                months = months,
                category = category,
                startYear = now[Calendar.YEAR],
                startMonth = now[Calendar.MONTH] + 1,
                userId = userId
            )
        )
        refresh()
    }

    override suspend fun updateInstallment(installment: Installment) {
        // Only name, amount, months and category change; the start date and owner keep their
        // stored values.
        client.postgrest.from(TABLE).update({
            set("name", installment.name)
            set("total_amount", installment.totalAmount)
            set("months", installment.months)
            set("category", installment.category)
        }) { filter { eq("id", installment.id) } }
        refresh()
    }

    override suspend fun deleteInstallment(installment: Installment) {
        client.postgrest.from(TABLE).delete { filter { eq("id", installment.id) } }
        refresh()
    }

    private suspend fun refresh() {
        // With no signed-in user, the previous list stays in the cache.
        val userId = client.auth.currentUserOrNull()?.id ?: return
        cache.value = client.postgrest
            .from(TABLE)
            .select { filter { eq("user_id", userId) } }
            .decodeList()
    }
}
