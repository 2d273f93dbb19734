/*
 * Exposes a cold Flow of monthly installment totals: every collect starts a fresh collection of
 * the source and maps each list through InstallmentMonthlyTotalCollector.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Installment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstallmentMonthlyTotalFlow(
    private val source: Flow<List<Installment>>
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        source.collect(InstallmentMonthlyTotalCollector(collector))
    }
}
