/*
 * For each emitted list, forwards the summed amount of recurring expenses that are active and not
 * yearly; an empty list gives 0.0.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.RecurringExpense
import kotlinx.coroutines.flow.FlowCollector

class RecurringMonthlyTotalCollector(
    private val collector: FlowCollector<Double>
) : FlowCollector<List<RecurringExpense>> {
    override suspend fun emit(value: List<RecurringExpense>) {
        collector.emit(
            value.filter { it.active && !it.isYearly }.sumOf { it.amount }
        )
    }
}
