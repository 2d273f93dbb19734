/*
 * Pairs a day's display label with its summed amount.
 */
package com.weldezo.monqet

data class DailyTotal(val dayLabel: String, val total: Double)
