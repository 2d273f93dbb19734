package com.weldezo.monqet.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.res.stringResource
import com.weldezo.monqet.R
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.FeedbackCategory
import com.weldezo.monqet.ui.components.displayLabel

@Composable
@ReadOnlyComposable
private fun feedbackCategoryLabel(category: FeedbackCategory): String = when (category) {
    FeedbackCategory.Bug -> stringResource(R.string.feedback_category_bug)
    FeedbackCategory.Suggestion -> stringResource(R.string.feedback_category_suggestion)
    FeedbackCategory.Other -> stringResource(R.string.feedback_category_other)
}

// Picks one insight line: over budget, budget mostly used, top category, or on track.
@Composable
private fun buildInsight(
    breakdown: Map<Category, Double>,
    monthTotal: Double,
    budget: Double,
    fmt: (Double) -> String
): String {
    // An empty breakdown returns before any budget comparison.
    if (breakdown.isEmpty()) return stringResource(R.string.home_insight_start)
    val topEntry = breakdown.maxByOrNull { (_, v) -> v }
    val topCat = topEntry?.key
    // With no positive budget pct stays 0, avoiding division by zero; toInt truncates, so 450 of
    // 600 gives 75 and 60.9% gives 60.
    val pct = if (budget > 0) (monthTotal / budget * 100).toInt() else 0
    return when {
        // Checked first, so exceeding the budget wins over the percentage line; with a zero budget
        // any positive total lands here.
        monthTotal > budget ->
            stringResource(R.string.home_insight_over_budget, fmt(monthTotal - budget))
        topCat != null && pct > 60 ->
            stringResource(R.string.home_insight_high_pct, pct, displayLabel(topCat))
        topCat != null ->
            stringResource(R.string.home_insight_top_category, displayLabel(topCat))
        else ->
            stringResource(R.string.home_insight_on_track)
    }
}
