/*
 * Streams each category's monthly limit as a map; setBudget changes one limit.
 */
package com.weldezo.monqet.data

import kotlinx.coroutines.flow.Flow

interface BudgetRepository {
    val budgets: Flow<Map<Category, Double>>
    suspend fun setBudget(category: Category, monthlyLimit: Double)
}
