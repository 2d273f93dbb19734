/*
 * Reads today's spending and a limit from the "monqet_prefs" shared preferences and draws a
 * home-screen card showing both amounts over a progress bar. The values are read once per
 * provideGlance call, before provideContent, so the card shows whatever was stored at that moment.
 * Tapping the card launches MainActivity, and tapping the plus sign launches it with
 * EXTRA_OPEN_ADD set to true. The bar turns warningRed once today's amount is above the limit.
 */
package com.weldezo.monqet.widget

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.weldezo.monqet.MainActivity
import com.weldezo.monqet.R
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.textSecondary
import com.weldezo.monqet.ui.theme.warningRed

/**
 * Code that writes these keys must store floats, because getFloat throws ClassCastException when a
 * key holds another type.
 */
const val WIDGET_KEY_TODAY = "widget_today"
const val WIDGET_KEY_LIMIT = "widget_limit"
/**
 * This boolean extra is set to true only on the intent behind the plus sign.
 */
const val EXTRA_OPEN_ADD = "open_add"

class MonqetWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val prefs = context.getSharedPreferences("monqet_prefs", Context.MODE_PRIVATE)
        // A missing key reads as 0, so a new widget shows ₺0 and an empty bar.
        val today = prefs.getFloat(WIDGET_KEY_TODAY, 0f).toDouble()
        // An unset limit shows as 100. The floor of 0.01 keeps the progress division from
        // dividing by zero when 0 or a negative limit is stored.
        val limit = prefs.getFloat(WIDGET_KEY_LIMIT, 100f).toDouble().coerceAtLeast(0.01)

        provideContent {
            // ＋’ya basınca Add ekranını açan intent
            val addIntent = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_OPEN_ADD, true)

            // Kartın geri kalanına basınca app’i açsın
            val openIntent = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The whole card opens the app. The plus sign has its own click action, which opens
            // the add screen instead.
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(ColorProvider(background))
                    .cornerRadius(20.dp)
                    .padding(14.dp)
                    .clickable(actionStartActivity(openIntent))
            ) {
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // defaultWeight gives this column the row width the plus text leaves over,
                    // which keeps the plus sign at the right edge.
                    Column(modifier = GlanceModifier.defaultWeight()) {
                        Text(
                            context.getString(R.string.widget_today),
                            style = TextStyle(color = ColorProvider(textSecondary), fontSize = 12.sp)
                        )
                        // "%,.0f" rounds to a whole number and adds the default locale's grouping
                        // separators, so 1234.5 becomes "1,235" in a US locale. A limit floored to
                        // 0.01 therefore shows as "0".
                        val todayStr = "%,.0f".format(today)
                        val limitStr = "%,.0f".format(limit)
                        Text(
                            "₺$todayStr / ₺$limitStr",
                            style = TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    Text(
                        "＋",
                        modifier = GlanceModifier
                            .padding(horizontal = 10.dp)
                            .clickable(actionStartActivity(addIntent)),
                        style = TextStyle(
                            color = ColorProvider(accent),
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                Spacer(modifier = GlanceModifier.height(8.dp))

                // For example, today 40 with limit 100 gives 0.4, and today 150 gives 1.5, which
                // is clamped to a full bar at 1.
                val prog = (today / limit).toFloat().coerceIn(0f, 1f)
                // The test is strict, so when today equals the limit the bar is full but keeps the
                // accent color.
                val barColor = if (today > limit) warningRed else accent
                LinearProgressIndicator(
                    progress = prog,
                    modifier = GlanceModifier.fillMaxWidth().height(6.dp),
                    color = ColorProvider(barColor),
                    backgroundColor = ColorProvider(Color(0x33FFFFFF))
                )
            }
        }
    }
}
