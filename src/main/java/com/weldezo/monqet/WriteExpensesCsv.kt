/*
 * Writes the model's current expense list to a content URI as CSV, with a header row and then one
 * line per expense.
 */
package com.weldezo.monqet

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun writeExpensesCsv(
    resolver: android.content.ContentResolver,
    uri: Uri,
    model: MonqetViewModel,
) {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    // With no stream, nothing is written; use closes the writer even if a write fails.
    resolver.openOutputStream(uri)?.bufferedWriter()?.use { writer ->
        writer.appendLine("date,amount,category,note")
        model.expenses.value.forEach { expense ->
            // Prefix notes that a spreadsheet would treat as a formula
            val note = expense.note.let {
                if (it.firstOrNull() in setOf('=', '+', '-', '@')) "'$it" else it
            }
            // The note is quoted with inner quotes doubled, so commas in it stay inside one field.
            writer.appendLine(
                "${formatter.format(Date(expense.timestamp))}," +
                    "${expense.amount}," +
                    "${expense.category.name}," +
                    "\"${note.replace("\"", "\"\"")}\""
            )
        }
    }
}
