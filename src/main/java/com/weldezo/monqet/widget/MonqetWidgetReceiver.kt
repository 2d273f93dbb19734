/*
 * Ties MonqetWidget to the system's app widget broadcasts so the host can request and update it.
 */
package com.weldezo.monqet.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MonqetWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MonqetWidget()
}
