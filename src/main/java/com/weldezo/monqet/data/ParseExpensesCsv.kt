package com.weldezo.monqet.data

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the CSV that writeExpensesCsv writes ("date,amount,category,note", the note quoted with
 * doubled quotes, a formula-like note prefixed with '). Rows that do not parse are skipped.
 */
fun parseExpensesCsv(text: String): List<ParsedExpense> {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    return splitCsvRecords(text).drop(1).mapNotNull { fields ->
        if (fields.size < 4) return@mapNotNull null
        val note = fields[3].let { if (it.length > 1 && it[0] == '\'' && it[1] in "=+-@") it.drop(1) else it }
        ParsedExpense(
            amount = fields[1].toDoubleOrNull() ?: return@mapNotNull null,
            category = Category.entries.firstOrNull { it.name == fields[2] } ?: return@mapNotNull null,
            note = note,
            timestamp = runCatching { formatter.parse(fields[0])!!.time }.getOrNull() ?: return@mapNotNull null,
        )
    }
}

/** Splits CSV text into records of fields; quoted fields may hold commas, quotes and line breaks. */
private fun splitCsvRecords(text: String): List<List<String>> {
    val records = mutableListOf<List<String>>()
    var fields = mutableListOf<String>()
    val field = StringBuilder()
    var quoted = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
            c == '"' -> quoted = !quoted
            quoted -> field.append(c)
            c == ',' -> { fields.add(field.toString()); field.clear() }
            c == '\n' -> { fields.add(field.toString()); field.clear(); records.add(fields); fields = mutableListOf() }
            c != '\r' -> field.append(c)
        }
        i++
    }
    if (field.isNotEmpty() || fields.isNotEmpty()) { fields.add(field.toString()); records.add(fields) }
    return records
}
