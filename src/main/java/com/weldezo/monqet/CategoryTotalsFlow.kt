/*
 * Wraps an expense-list flow so that collecting it yields per-category totals, which are
 * recomputed by CategoryTotalsCollector for every upstream emission.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoryTotalsFlow(
    private val flow: Flow<List<Expense>>,
) : Flow<Map<Category, Double>> {
    override suspend fun collect(collector: FlowCollector<Map<Category, Double>>) {
        flow.collect(CategoryTotalsCollector(collector))
    }
}
