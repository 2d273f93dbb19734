/*
 * Pairs a Double amount with a merchant string that may be null.
 */
package com.weldezo.monqet.data

data class ParsedSms(val amount: Double, val merchant: String?)
