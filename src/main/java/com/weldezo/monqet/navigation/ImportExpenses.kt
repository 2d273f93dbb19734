/*
 * Names a file-private callback type that receives a list of ParsedExpense values.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.ParsedExpense

private typealias ImportExpenses = (List<ParsedExpense>) -> Unit
