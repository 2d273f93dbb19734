/*
 * Checks the home screen's totals, insight line, recurring summary and budget bars, using data
 * written straight into the repositories. It also checks the add sheet's validation and its save
 * path. Amounts are asserted as formatted lira text, so the expected strings depend on the lira
 * sign, comma grouping and two decimals.
 */
package com.weldezo.monqet

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.weldezo.monqet.data.BudgetRepository
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ExpenseRepository
import com.weldezo.monqet.data.RecurringRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test fun emptyMonthShowsTheEmptyStateAndTheStartInsight() {
        signUp()
        launch()
        waitForText("No expenses this month yet")
        waitForText("Add your first expense to see insights.")
        waitForText("A") // the initial stands in for the avatar
    }

    @Test fun homeShowsTodayTheLimitTheInsightRecurringAndBudgetedBars() {
        signUp()
        runBlocking {
            koin<ExpenseRepository>().addExpense(Expense(amount = 600.0, category = Category.FOOD, note = "Pizza"))
            koin<RecurringRepository>().addRecurring("Netflix", 99.0, Category.ENTERTAINMENT, 5)
            koin<BudgetRepository>().setBudget(Category.FOOD, 1000.0)
        }
        launch()
        waitForText("Ayla")
        waitForText("₺500.00") // daily limit: the default monthly budget of 15,000 over 30 days
        waitForText("Food is your top category this month.")
        waitForText("1 recurring payments, ₺99.00 a month")
        // The food budget of 1,000 against the 600 spent on food.
        waitForText("₺600.00 / ₺1,000.00")
        waitForText("%100")
        // This expense is added after launch, so the screen must follow the repository's flow
        // without a restart.
        runBlocking { koin<ExpenseRepository>().addExpense(Expense(amount = 1_234_567.29, category = Category.OTHER, note = "Car")) }
        // The month's total and today's, which counts up to the exact cent
        compose.waitUntil(15_000) { compose.onAllNodesWithText("₺1,235,167.29").fetchSemanticsNodes().size == 2 }
    }

    @Test fun addSheetChecksInputSuggestsTheCategoryAndStoresTheExpense() {
        signUp()
        launch()
        waitForText("No expenses this month yet")
        // Matched in the unmerged semantics tree.
        click("Scan receipt", unmerged = true)
        waitForText("New expense")
        // Saving with nothing entered must fail on the amount first. Once an amount is typed, the
        // missing category is reported.
        click("Save Expense")
        waitForText("Enter an amount above zero.")
        // The keypad digits 1, 2 and 5 build the amount 125.
        click("1"); click("2"); click("5")
        click("Save Expense")
        waitForText("Choose a category.")
        // No category is chosen. The note alone must lead the saved expense to MARKET.
        compose.onNodeWithText("Note (e.g. Migros)").performTextInput("Migros")
        compose.onNodeWithText("Save Expense").performScrollTo()
        // A second tap before the sheet closes saves nothing more
        val save = compose.onNodeWithText("Save Expense").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread { save(); save() }
        waitForText("Market is your top category this month.")
        val stored = runBlocking { koin<ExpenseRepository>().allExpenses.first() }.single()
        assertEquals(125.0, stored.amount, 0.0)
        assertEquals(Category.MARKET, stored.category)
        assertEquals("Migros", stored.note)
    }
}
