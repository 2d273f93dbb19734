package com.weldezo.monqet.data

import java.util.Locale

/** Currencies amounts can be shown in; amounts are stored in lira, so TRY comes first. */
enum class DisplayCurrency(val code: String, val symbol: String) {
    TRY("TRY", "₺"),
    USD("USD", "$"),
    EUR("EUR", "€"),
}

/**
 * Formats a lira amount in [currency]. A rate is display units per lira; a missing or non-positive
 * rate, and the lira itself, use 1.
 */
fun formatCurrency(amount: Double, currency: DisplayCurrency, rates: Map<String, Double>): String {
    val rate = rates[currency.code]?.takeIf { it > 0 && currency != DisplayCurrency.TRY } ?: 1.0
    return currency.symbol + String.format(Locale.US, "%,.2f", amount * rate)
}
