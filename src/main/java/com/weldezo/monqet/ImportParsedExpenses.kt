/*
 * Saves each parsed row as a new Expense through the model's repository, one awaited call after
 * another, then publishes the row count.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ParsedExpense

suspend fun importParsedExpenses(rows: List<ParsedExpense>, model: MonqetViewModel) {
    rows.forEach { r ->
        model.repository.addExpense(
            Expense(
                amount = r.amount,
                category = r.category,
                note = r.note,
                timestamp = r.timestamp,
            )
        )
    }
    model._csvImportCount.value = rows.size
}
