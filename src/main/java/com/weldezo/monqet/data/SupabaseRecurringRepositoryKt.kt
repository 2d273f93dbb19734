package com.weldezo.monqet.data

/**
 * File-private, so it doesn't clash with the installments TABLE in this package.
 */
private const val TABLE = "recurring_expenses"
