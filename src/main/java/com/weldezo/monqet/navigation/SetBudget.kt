/*
 * Names a file-private callback type taking a Category and a Double amount.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.Category

private typealias SetBudget = (Category, Double) -> Unit
