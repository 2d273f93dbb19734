/*
 * Exposes installments as a flow plus suspending add, update and delete calls; add takes loose
 * fields rather than an Installment.
 */
package com.weldezo.monqet.data

import kotlinx.coroutines.flow.Flow

interface InstallmentRepository {
    val installments: Flow<List<Installment>>
    suspend fun addInstallment(name: String, totalAmount: Double, months: Int, category: Category)
    suspend fun updateInstallment(installment: Installment)
    suspend fun deleteInstallment(installment: Installment)
}
