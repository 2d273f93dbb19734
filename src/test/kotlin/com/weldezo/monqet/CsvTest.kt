/*
 * Round-trips expenses through the CSV writer and the parser. The test stores four expenses whose
 * notes hold a comma, quotes, a newline, formula-like text and an empty string. It writes them
 * through the view model to a temp file and parses the file back, expecting the same expenses. It
 * also checks that a row whose amount cannot be read yields nothing.
 */
package com.weldezo.monqet

import android.net.Uri
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ExpenseRepository
import com.weldezo.monqet.data.ParsedExpense
import com.weldezo.monqet.data.parseExpensesCsv
import java.io.File
import java.nio.file.Files
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class CsvTest : AppTest() {
    @Test fun writtenCsvReadsBackTheSameExpenses() {
        signUp()
        val notes = listOf("Plain", "Comma, \"quoted\"\nand a second line", "=SUM(A1)", "")
        // The timestamp is rounded down to a whole minute because the CSV rows hold times only to
        // the minute, so seconds would not survive the round trip.
        val at = 1_765_000_000_000L - 1_765_000_000_000L % 60_000
        runBlocking { notes.forEachIndexed { i, n -> koin<ExpenseRepository>().addExpense(Expense(amount = 10.5 + i, category = Category.entries[i], note = n, timestamp = at + i * 60_000)) } }
        val vm = koin<MonqetViewModel>()
        // Collecting keeps vm.expenses updating, and the wait below reads its current value until
        // all four rows are there.
        vm.viewModelScope.launch { vm.expenses.collect {} }
        until { vm.expenses.value.size == notes.size }
        val file = Files.createTempFile("expenses", ".csv").toFile()
        runBlocking { writeExpensesCsv(RuntimeEnvironment.getApplication().contentResolver, Uri.fromFile(file), vm) }

        val parsed = parseExpensesCsv(file.readText())
        assertEquals(
            notes.indices.reversed().map { i -> ParsedExpense(10.5 + i, Category.entries[i], notes[i], at + i * 60_000) },
            parsed,
        )
        // The amount "abc" cannot be parsed, so the parser drops the row and returns an empty list
        // rather than failing.
        assertEquals(emptyList<ParsedExpense>(), parseExpensesCsv("date,amount,category,note\n2026-01-01 10:00,abc,FOOD,\"x\"\n"))
    }
}
