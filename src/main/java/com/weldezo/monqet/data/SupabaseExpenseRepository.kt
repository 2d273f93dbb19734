package com.weldezo.monqet.data

/**
 * File-private, so it does not clash with the budgets table constant.
 */
private const val TABLE = "expenses"
