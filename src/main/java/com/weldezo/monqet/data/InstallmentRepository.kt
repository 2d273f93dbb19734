package com.weldezo.monqet.data

import kotlinx.coroutines.flow.Flow

interface InstallmentRepository {
    fun getInstallments(): Flow<List<Installment>>
    /**
     * Callers pass no id, start year or month, or user id.
     */
    suspend fun addInstallment(name: String, totalAmount: Double, months: Int, category: Category)
    suspend fun deleteInstallment(installment: Installment)
}
