/*
 * Turns each emitted expense list into per-category amount sums and passes the resulting map to
 * the wrapped downstream collector.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import kotlinx.coroutines.flow.FlowCollector

class CategoryTotalsCollector(
    private val collector: FlowCollector<Map<Category, Double>>,
) : FlowCollector<List<Expense>> {
    override suspend fun emit(value: List<Expense>) {
        // An empty list emits an empty map; for example, Food rows of 3.0 and 4.5 emit Food=7.5.
        collector.emit(value.groupBy { it.category }.mapValues { (_, rows) -> rows.sumOf { it.amount } })
    }
}
