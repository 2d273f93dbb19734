/*
 * Names a file-private callback type taking a RecurringExpense and a Boolean flag.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.RecurringExpense

private typealias SetRecurringActive = (RecurringExpense, Boolean) -> Unit
