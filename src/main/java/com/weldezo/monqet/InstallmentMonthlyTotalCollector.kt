/*
 * Turns each emitted installment list into the sum of monthlyAmount over entries whose isActive()
 * is true, passing it downstream; an empty list emits 0.0.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Installment
import kotlinx.coroutines.flow.FlowCollector

class InstallmentMonthlyTotalCollector(
    private val collector: FlowCollector<Double>
) : FlowCollector<List<Installment>> {
    override suspend fun emit(value: List<Installment>) {
        collector.emit(value.filter { it.isActive() }.sumOf { it.monthlyAmount })
    }
}
