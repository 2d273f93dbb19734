/*
 * Drives the subscriptions screen through a freshly signed-up user, as one ordered scenario. It
 * adds a monthly recurring expense, toggles it off and on, and deletes it. It then adds a yearly
 * one and adds, edits and deletes an installment plan. After each step it waits for the row text
 * and for the monthly total, so the total's arithmetic is checked as well as the list. Each step
 * relies on the rows the previous steps left behind.
 */
package com.weldezo.monqet

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class SubscriptionsTest : AppTest() {
    /**
     * Waits up to 10 s until no node contains the text, even as a substring; after a delete,
     * presence checks alone would prove nothing.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test fun recurringAndInstallmentsAreAddedChangedAndDeleted() {
        signUp()
        launch()
        waitForText("Ayla")
        compose.onNodeWithContentDescription("Settings").performClick()
        tap("Subscriptions and installments")
        waitForText("Recurring expenses")

        fill("Name", "Netflix"); fill("Amount (₺)", "99"); fill("Billing day", "5")
        tap("Add")
        waitForText("₺99.00 · day 5")
        waitForText("Monthly total: ₺99.00")
        // Index 0 is taken as the Netflix row's switch; turning it off must drop the total from
        // ₺99.00 to ₺0.00, and turning it back on restores it.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitForText("Monthly total: ₺0.00")
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitForText("Monthly total: ₺99.00")
        compose.onAllNodesWithContentDescription("Delete")[0].performScrollTo().performClick()
        gone("Netflix")
        fill("Name", "Domain"); fill("Amount (₺)", "300"); fill("Billing day", "3")
        tap("Yearly"); fill("Billing month (1–12)", "2")
        tap("Add")
        // A yearly ₺300 billed in month 2 shows a renewal countdown and leaves the monthly total
        // at ₺0.00, so yearly items are kept out of that sum.
        waitForText("renews in", substring = true)
        waitForText("Monthly total: ₺0.00")

        // Index 1 targets the second field or button with this label, the installment form below
        // the recurring one.
        fill("Name", "Phone", index = 1); fill("Total amount (₺)", "1200"); fill("Months", "12")
        tap("Add", index = 1)
        // 1200 over 12 months gives ₺100.00 a month; after the edit to 6 months the same total
        // gives ₺200.00.
        waitForText("₺100.00 a month · 12 months left")
        waitForText("Monthly total: ₺100.00")
        compose.onNodeWithContentDescription("Edit").performScrollTo().performClick()
        fill("Months", "6")
        tap("Save changes")
        waitForText("₺200.00 a month · 6 months left")
        waitForText("Monthly total: ₺200.00")
        // The last Delete is used because the yearly Domain row above still has its own Delete
        // button.
        compose.onAllNodesWithContentDescription("Delete").let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        gone("Phone")
        waitForText("Monthly total: ₺0.00")
    }
}
