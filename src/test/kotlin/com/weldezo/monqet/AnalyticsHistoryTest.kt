/*
 * Drives the app through Robolectric to check the analytics and history screens against expenses
 * written straight into the repository before launch. Each test signs up the default user, adds
 * expenses, launches MainActivity, waits for the user's name to confirm the home screen has
 * loaded, then navigates by tab text.
 */
package com.weldezo.monqet

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ExpenseRepository
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsHistoryTest : AppTest() {
    private fun add(amount: Double, category: Category, note: String, at: Long = System.currentTimeMillis()) = runBlocking {
        koin<ExpenseRepository>().addExpense(Expense(amount = amount, category = category, note = note, timestamp = at))
    }

    /**
     * Day 10 of the previous month, so that expense lands in last month whatever today's date is.
     */
    private val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 10) }.timeInMillis

    @Test fun analyticsShowsTheWeekTheDonutAndTheInsights() {
        signUp()
        add(300.0, Category.FOOD, "Restoran")
        add(100.0, Category.TRANSPORT, "Uber")
        add(100.0, Category.FOOD, "Cafe", lastMonth)
        launch()
        waitForText("Ayla")
        click("Analytics")
        waitForText("This week")
        // Only the two current expenses count this month: 300 + 100 = 400. Food is 300 of 400,
        // hence 75%. Against last month's 100 the total rises by (400 - 100) / 100 = 300%, and
        // food alone goes from 100 to 300, up 200%.
        waitForText("This month: ₺400.00")
        waitForText("75%")
        waitForText("Food takes 75% of your spending.")
        waitForText("Spending looks healthy at ₺400.00.")
        waitForText("Up 300% on last month.")
        waitForText("Food is up 200% on last month.")
    }

    @Test fun historyListsSearchesAndDeletes() {
        signUp()
        add(50.0, Category.FOOD, "Pizza")
        add(30.0, Category.TRANSPORT, "Uber")
        launch()
        waitForText("Ayla")
        click("History")
        waitForText("Pizza")
        waitForText("Uber")
        compose.onNodeWithText("Search expenses").performTextReplacement("uber")
        // Waits for the filter to hide Pizza, so exactly one Delete button remains, the one for
        // Uber.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Pizza")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Delete").performClick()
        waitForText("No expenses found")
        // The repository itself, not just the screen, must hold only Pizza after the delete.
        assertEquals(listOf("Pizza"), runBlocking { koin<ExpenseRepository>().allExpenses.first() }.map { it.note })
    }
}
