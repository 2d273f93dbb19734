/*
 * Names a file-private callback type that receives one Double and returns nothing.
 */
package com.weldezo.monqet.navigation

private typealias SetMonthlyBudget = (Double) -> Unit
