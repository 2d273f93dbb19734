/*
 * Wraps a source of recurring-expense lists as a cold Flow of monthly totals; each collect
 * re-collects the source through RecurringMonthlyTotalCollector.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.RecurringExpense
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecurringMonthlyTotalFlow(
    private val source: Flow<List<RecurringExpense>>
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        source.collect(RecurringMonthlyTotalCollector(collector))
    }
}
