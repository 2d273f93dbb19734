@file:JvmName("MonqetWidgetKt")

package com.weldezo.monqet.widget

/**
 * These preference keys are shared by the widget and whatever stores the amounts.
 */
const val WIDGET_KEY_TODAY = "widget_today"
const val WIDGET_KEY_LIMIT = "widget_limit"
/**
 * This extra is set to true only on the plus sign's intent.
 */
const val EXTRA_OPEN_ADD = "open_add"
