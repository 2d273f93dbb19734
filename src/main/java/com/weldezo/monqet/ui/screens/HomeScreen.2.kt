package com.weldezo.monqet.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.MonqetViewModel
import com.weldezo.monqet.R
import com.weldezo.monqet.data.DisplayCurrency
import com.weldezo.monqet.data.formatCurrency
import com.weldezo.monqet.ui.components.MoneyText
import com.weldezo.monqet.ui.theme.Accent
import com.weldezo.monqet.ui.theme.TextMuted
import com.weldezo.monqet.ui.theme.TextSecondary
import com.weldezo.monqet.ui.theme.WarningRed

/** Formats an amount in the selected display currency using the current rates. */
private fun currencyFormatter(
    displayCurrency: State<DisplayCurrency>,
    rates: State<Map<String, Double>>,
): (Double) -> String = { amount -> formatCurrency(amount, displayCurrency.value, rates.value) }

/** Marks the feedback UI as shown. */
private fun openFeedback(showFeedback: MutableState<Boolean>) {
    showFeedback.value = true
}

/** Hides the feedback UI and clears the view model's feedback state. */
private fun dismissFeedback(viewModel: MonqetViewModel, showFeedback: MutableState<Boolean>) {
    showFeedback.value = false
    // Both the local flag and the view model's feedback state are cleared, so nothing from the
    // dismissed session is left in either place.
    viewModel.resetFeedbackState()
}

/**
 * Contents of the spending card: today's total, the daily limit line and a progress bar.
 */
@Composable
private fun BoxScope.SpendingCard(
    formatMoney: (Double) -> String,
    spentToday: State<Double>,
    monthlyBudget: State<Double>,
    overBudget: Boolean,
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(
            text = stringResource(R.string.home_spent_today),
            color = TextSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Today's total is always drawn in WarningRed, whatever overBudget says.
        MoneyText(
            amount = spentToday.value,
            style = MaterialTheme.typography.displayLarge,
            color = WarningRed,
            formatMoney = formatMoney,
        )
        Spacer(Modifier.height(16.dp))
        // Progress against the daily limit (monthly budget ÷ 30)
        val dailyLimit = monthlyBudget.value / 30.0
        // The bar fraction is today's spend over the daily limit, clamped to 0..1. With a 3000
        // budget the limit is 100, so 45 spent fills 0.45 of the bar, and 150 spent stays at 1.0.
        // A change to either value animates over 900 ms instead of jumping.
        val animatedProgress by animateFloatAsState(
            targetValue = (spentToday.value / dailyLimit).coerceIn(0.0, 1.0).toFloat(),
            animationSpec = tween(900),
            label = "budget_progress",
        )
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.home_daily_limit),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The daily limit goes through the same formatter as the total, so both use the
                // current display currency and rates.
                Text(
                    text = formatMoney(dailyLimit),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Progress bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.08f)),
            ) {
                // The fill width follows the animated ratio, but its colour comes only from
                // overBudget. A full bar can therefore still be Accent when overBudget is false.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(animatedProgress)
                        .height(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (overBudget) WarningRed else Accent),
                )
            }
        }
    }
}
