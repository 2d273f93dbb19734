/*
 * Wraps an expense-list flow so that collecting it yields daily totals, which are rebuilt through
 * WeeklyDataCollector on every upstream list.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Expense
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeeklyDataFlow(
    private val flow: Flow<List<Expense>>,
    private val model: MonqetViewModel,
) : Flow<List<DailyTotal>> {
    override suspend fun collect(collector: FlowCollector<List<DailyTotal>>) {
        flow.collect(WeeklyDataCollector(collector, model))
    }
}
