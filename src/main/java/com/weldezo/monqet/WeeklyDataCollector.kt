/*
 * Forwards each expense list downstream after the view model's buildWeeklyData turns it into a
 * list of daily totals.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Expense
import kotlinx.coroutines.flow.FlowCollector

class WeeklyDataCollector(
    private val collector: FlowCollector<List<DailyTotal>>,
    private val model: MonqetViewModel,
) : FlowCollector<List<Expense>> {
    override suspend fun emit(value: List<Expense>) {
        collector.emit(model.buildWeeklyData(value))
    }
}
