/*
 * Builds the analytics screen from the view model's state flows: weekly totals, the category
 * breakdown, display currency, exchange rates, all expenses and the monthly budget. The screen
 * shows a bar chart of the week, then a donut chart with a legend when categories exist, then
 * insight cards. One `fmt` lambda carries currency and rates into every child, so each amount is
 * formatted the same way. The donut and the legend both sort entries by descending value and
 * colour them with `sliceColor(index)`, so the legend colours match the slices. The insight
 * builders are composable because they call `stringResource`, and they read the current `Calendar`
 * time on each recomposition.
 */
package com.weldezo.monqet.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.TrendingDown
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.MonqetViewModel
import com.weldezo.monqet.R
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.formatCurrency
import com.weldezo.monqet.ui.components.GlassCard
import com.weldezo.monqet.ui.components.displayLabel
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.accentAlpha
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.textMuted
import com.weldezo.monqet.ui.theme.textSecondary
import com.weldezo.monqet.ui.theme.warningRed
import java.util.Calendar

@Composable
fun AnalyticsScreen(vm: MonqetViewModel) {
    val weekly    by vm.weeklyData.collectAsState()
    val breakdown by vm.categoryBreakdown.collectAsState()
    // Sum of the category amounts, used as the denominator for the donut sweeps and the legend
    // percentages; it is zero when the breakdown is empty.
    val total     = breakdown.values.sum()
    val currency  by vm.displayCurrency.collectAsState()
    val rates     by vm.exchangeRates.collectAsState()
    // Captures the currency and rates read in this composition, so every chart and insight formats
    // amounts with the same settings.
    val fmt: (Double) -> String = { amount -> formatCurrency(amount, currency, rates) }

    Column(
        Modifier.fillMaxSize().background(background)
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 0.dp).padding(top = 16.dp, bottom = 24.dp)
    ) {
        Text(stringResource(R.string.analytics_title), color = Color.White, style = MaterialTheme.typography.headlineLarge)
        Text(stringResource(R.string.analytics_subtitle), color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))

        // ── Weekly bar chart ──────────────────────────────────────────────────
        GlassCard(Modifier.fillMaxWidth(), 20.dp) {
            Column(Modifier.padding(20.dp)) {
                Text(stringResource(R.string.analytics_this_week), color = Color.White, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                Text(fmt(weekly.sumOf { it.total }), color = accent, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold))
                Spacer(Modifier.height(20.dp))
                // Both lists are mapped from the same `weekly` list, so index i of `values` and
                // `labels` refers to the same day.
                WeekBarChart(values = weekly.map { it.total }, labels = weekly.map { it.dayLabel })
            }
        }

        Spacer(Modifier.height(16.dp))

        // ── Category donut chart ──────────────────────────────────────────────
        if (breakdown.isNotEmpty()) {
            GlassCard(Modifier.fillMaxWidth(), 20.dp) {
                Column(Modifier.padding(20.dp)) {
                    Text(stringResource(R.string.analytics_by_category), color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.analytics_this_month_total, fmt(total)), color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        DonutChart(breakdown, total, fmt, Modifier.size(140.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Same descending sort as `DonutChart`, so `idx` here picks the same
                            // `sliceColor` as the matching arc.
                            breakdown.entries.sortedByDescending { it.value }.forEachIndexed { idx, entry ->
                                LegendRow(entry.key, entry.value, total, sliceColor(idx))
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // ── Smart insights ────────────────────────────────────────────────────
        Text(stringResource(R.string.analytics_insights), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        val allExpenses by vm.expenses.collectAsState()
        val monthlyBudget by vm.monthlyBudget.collectAsState()
        // Cards appear in this order: category insights, then month-over-month comparison, then
        // the forecast.
        val insights = buildInsights(breakdown, total, fmt) +
            buildMonthComparison(allExpenses) +
            buildForecastInsight(allExpenses, monthlyBudget, fmt)
        insights.forEach { InsightCard(it); Spacer(Modifier.height(10.dp)) }
    }
}

// ── Monthly forecast insight ──────────────────────────────────────────────────
@Composable
private fun buildForecastInsight(
    expenses: List<Expense>,
    budget: Double,
    fmt: (Double) -> String
): List<Insight> {
    val cal = Calendar.getInstance()
    // Today's day-of-month counts as days elapsed, so today itself is included.
    val daysElapsed = cal.get(Calendar.DAY_OF_MONTH)
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // No forecast in the first two days or on the last day. In a 31-day month, days 1, 2 and 31
    // give an empty list.
    if (daysElapsed < 3 || daysElapsed >= daysInMonth) return emptyList()

    // Midnight on the 1st in the default time zone, used as the lower bound for this month's
    // spending.
    val monthStart = (cal.clone() as Calendar).apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    val monthSpent = expenses.filter { it.timestamp >= monthStart }.sumOf { it.amount }
    // With nothing spent this month, no forecast card is added.
    if (monthSpent <= 0.0) return emptyList()

    // Straight-line extrapolation of the daily average: 300 spent by day 10 of a 30-day month
    // gives 300 / 10 × 30 = 900.
    val forecast = monthSpent / daysElapsed * daysInMonth
    val text = stringResource(R.string.analytics_forecast, fmt(forecast))
    // Shown as a warning only when the projection exceeds the budget. A budget of 0 makes any
    // positive forecast a warning.
    return listOf(Insight(Icons.Rounded.TrendingUp, text, isWarning = forecast > budget))
}

// ── Month-over-month comparison ───────────────────────────────────────────────
@Composable
private fun buildMonthComparison(expenses: List<Expense>): List<Insight> {
    val cal = Calendar.getInstance()
    val thisStart = (cal.clone() as Calendar).apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    val lastStart = (cal.clone() as Calendar).apply {
        // Steps back one month before snapping to the 1st, so in January this lands on December 1
        // of the previous year.
        add(Calendar.MONTH, -1)
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    val thisMonth = expenses.filter { it.timestamp >= thisStart }
    // Half-open range: an expense at exactly midnight on the 1st belongs to this month, not last
    // month.
    val lastMonth = expenses.filter { it.timestamp in lastStart until thisStart }
    // Without last month's expenses there is nothing to compare, so neither the total nor the
    // category insight is produced.
    if (lastMonth.isEmpty()) return emptyList()

    val result = mutableListOf<Insight>()
    val thisTotal = thisMonth.sumOf { it.amount }
    val lastTotal = lastMonth.sumOf { it.amount }

    if (lastTotal > 0.0) {
        // Percent change truncated toward zero. Last 500 and this 640 gives 28, shown as up and
        // flagged because it is above 20. Last 500 and this 498 gives −0.4, which becomes 0 and
        // takes the "up" branch.
        val pct = ((thisTotal - lastTotal) / lastTotal * 100).toInt()
        if (pct >= 0) result.add(Insight(
            Icons.Rounded.TrendingUp,
            stringResource(R.string.analytics_compare_total_up, pct),
            isWarning = pct > 20
        )) else result.add(Insight(
            Icons.Rounded.TrendingDown,
            stringResource(R.string.analytics_compare_total_down, -pct),
            isWarning = false
        ))
    }

    // Biggest category change
    val lastByCategory = lastMonth.groupBy { it.category }.mapValues { it.value.sumOf { e -> e.amount } }
    val thisByCategory = thisMonth.groupBy { it.category }.mapValues { it.value.sumOf { e -> e.amount } }
    // Picks the category with the largest integer percent rise. Only categories spent in both
    // months qualify, since a category new this month has no positive base. A category absent this
    // month never appears in `thisByCategory`.
    val worstCat = thisByCategory.entries
        .filter { (cat, _) -> (lastByCategory[cat] ?: 0.0) > 0.0 }
        .maxByOrNull { (cat, cur) ->
            val prev = lastByCategory[cat]!!
            ((cur - prev) / prev * 100).toInt()
        }
    if (worstCat != null) {
        val prev = lastByCategory[worstCat.key]!!
        val pct = ((worstCat.value - prev) / prev * 100).toInt()
        // Reported only above 10 percent: 200 last month and 230 now gives 15, which is shown as a
        // warning.
        if (pct > 10) result.add(Insight(
            Icons.Rounded.TrendingUp,
            stringResource(R.string.analytics_compare_category_up, displayLabel(worstCat.key), pct),
            isWarning = true
        ))
    }

    return result
}

@Composable
private fun WeekBarChart(values: List<Double>, labels: List<String>) {
    if (values.isEmpty()) return
    // Bars are scaled against the largest value. If no value is positive, dividing by 1.0 keeps
    // every fraction at 0 instead of dividing by zero.
    val max = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    // One animated height per bar, with durations staggered by 60 ms per index: bar 0 takes 600 ms
    // and bar 6 takes 960 ms. These calls run in index order, so each bar keeps its animation
    // state while the list length stays the same.
    val animated = values.mapIndexed { i, _ ->
        animateFloatAsState(
            (values[i] / max).toFloat(),
            tween(600 + i * 60), label = "bar_$i"
        ).value
    }
    Column {
        Box(Modifier.fillMaxWidth().height(120.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                // Width left after the 8 dp gaps between n bars, split evenly. With 7 bars, 300 px
                // of width and 8 px gaps, each bar is (300 − 48) / 7 = 36 px.
                val barWidth = (size.width - 8.dp.toPx() * (values.size - 1)) / values.size
                // Leaves 4 dp of headroom so a full-height bar's rounded top is not clipped.
                val maxH = size.height - 4.dp.toPx()
                values.forEachIndexed { i, _ ->
                    val x = i * (barWidth + 8.dp.toPx())
                    val barH = animated[i] * maxH
                    val y = size.height - barH
                    // Every bar equal to the week's maximum gets full accent, so ties highlight
                    // more than one bar.
                    val brush = if (values[i] == values.maxOrNull()) {
                        accent
                    } else {
                        accent.copy(alpha = 0.25f)
                    }
                    drawRoundRect(brush, Offset(x, y), Size(barWidth, barH), CornerRadius(6.dp.toPx()))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Labels are spread with SpaceBetween independently of the canvas, not placed at the bar x
        // positions.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            labels.forEach { label ->
                Text(label, color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// ── Donut chart ───────────────────────────────────────────────────────────────
private fun sliceColor(index: Int): Color {
    // Alpha drops by 0.15 per rank with a floor of 0.25: index 0 is 1.0, index 1 is 0.85, and
    // index 5 and later stay at 0.25.
    val a = (1f - index * 0.15f).coerceIn(0.25f, 1f)
    return accent.copy(alpha = a)
}

@Composable
private fun DonutChart(
    breakdown: Map<Category, Double>,
    total: Double,
    fmt: (Double) -> String,
    modifier: Modifier = Modifier
) {
    // Each angle is the category's share of 360 degrees. A category with 25% of the total sweeps
    // 90 degrees.
    val sortedAngles = breakdown.entries.sortedByDescending { it.value }.map { (it.value / total * 360f).toFloat() }
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 22.dp.toPx()
            // Insetting the arc bounds by half the stroke keeps the thick stroke inside the
            // canvas.
            val inset = stroke / 2f
            // −90 degrees is 12 o'clock, so slices run clockwise from the top, largest first.
            var start = -90f
            sortedAngles.forEachIndexed { i, sweep ->
                drawArc(
                    color = sliceColor(i),
                    startAngle = start,
                    sweepAngle = (sweep - 2f).coerceAtLeast(0f),
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                // Advances by the untrimmed sweep, so the gaps do not shift later slices and the
                // ring still spans the full circle.
                start += sweep
            }
        }
        Text(
            fmt(total),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
}

@Composable
private fun LegendRow(category: Category, amount: Double, total: Double, color: Color) {
    // Guards against a zero total and truncates the result: 333 of 1000 shows as 33%.
    val pct = if (total > 0) (amount / total * 100).toInt() else 0
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(displayLabel(category), color = textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(4.dp))
        Text("$pct%", color = color, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}

// ── Insight card ──────────────────────────────────────────────────────────────
@Composable
private fun InsightCard(insight: Insight) {
    GlassCard(Modifier.fillMaxWidth(), 16.dp, 4.dp) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(CircleShape)
                    .background(if (insight.isWarning) warningRed.copy(alpha = 0.15f) else accentAlpha),
                contentAlignment = Alignment.Center
            ) {
                Icon(insight.icon, null, Modifier.size(18.dp),
                    tint = if (insight.isWarning) warningRed else accent)
            }
            Spacer(Modifier.width(12.dp))
            Text(insight.text, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ── Smart insights builder ────────────────────────────────────────────────────
@Composable
private fun buildInsights(
    breakdown: Map<Category, Double>,
    total: Double,
    fmt: (Double) -> String
): List<Insight> {
    // With no categories, only this placeholder card is produced. The comparison and forecast
    // cards may still follow it.
    if (breakdown.isEmpty()) {
        return listOf(Insight(Icons.Rounded.AutoAwesome, stringResource(R.string.analytics_insight_empty), false))
    }
    val list = mutableListOf<Insight>()
    // Cannot be null because the map was checked to be non-empty above.
    val top = breakdown.maxByOrNull { it.value }!!
    val topPct = (top.value / total * 100).toInt()
    list.add(Insight(Icons.Rounded.AutoAwesome, stringResource(R.string.analytics_insight_top, displayLabel(top.key), topPct), false))
    // The raw total is compared against a fixed 2000, and the same 2000 is passed through `fmt`
    // for the message text.
    if (total > 2000.0) {
        list.add(Insight(Icons.Rounded.TrendingUp, stringResource(R.string.analytics_insight_high, fmt(2000.0), displayLabel(top.key)), true))
    } else {
        list.add(Insight(Icons.Rounded.TrendingDown, stringResource(R.string.analytics_insight_healthy, fmt(total)), false))
    }
    // The category-count card is added only when at least three categories exist.
    if (breakdown.size >= 3) {
        list.add(Insight(Icons.Rounded.AutoAwesome, stringResource(R.string.analytics_insight_categories, breakdown.size), false))
    }
    return list
}
