/*
 * Names a file-private callback type that receives a single RecurringExpense and returns nothing.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.RecurringExpense

private typealias DeleteRecurring = (RecurringExpense) -> Unit
