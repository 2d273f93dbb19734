package com.weldezo.monqet.data

import android.content.Context

/** The app's own settings, kept in the same preferences file that the widget reads. */
class CurrencyPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("monqet_prefs", Context.MODE_PRIVATE)

    var appLock: Boolean
        get() = prefs.getBoolean("app_lock", false)
        set(value) = prefs.edit().putBoolean("app_lock", value).apply()

    fun getSmsAutoEntry(): Boolean = prefs.getBoolean("sms_auto_entry", false)
    fun setSmsAutoEntry(enabled: Boolean) = prefs.edit().putBoolean("sms_auto_entry", enabled).apply()

    var monthlyBudget: Double
        get() = prefs.getFloat("monthly_budget", 15000f).toDouble()
        set(value) = prefs.edit().putFloat("monthly_budget", value.toFloat()).apply()

    var displayCurrency: DisplayCurrency
        get() = DisplayCurrency.entries.firstOrNull { it.code == prefs.getString("display_currency", null) }
            ?: DisplayCurrency.TRY
        set(value) = prefs.edit().putString("display_currency", value.code).apply()

    /** Display units per lira, by currency code. */
    var exchangeRates: Map<String, Double>
        get() = DisplayCurrency.entries.mapNotNull { c ->
            prefs.getString("rate_${c.code}", null)?.toDoubleOrNull()?.let { c.code to it }
        }.toMap()
        set(value) = prefs.edit().apply { value.forEach { (code, rate) -> putString("rate_$code", rate.toString()) } }.apply()
}
