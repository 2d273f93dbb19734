package com.weldezo.monqet.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.ui.components.displayLabel
import com.weldezo.monqet.ui.components.icon
import com.weldezo.monqet.ui.theme.TextMuted
import com.weldezo.monqet.ui.theme.TextSecondary
import com.weldezo.monqet.ui.theme.WarningRed

// One category row: its icon, label, percentage, amount text and the animated
// progress bar beneath it.
@Composable
private fun CategoryBar(
    category: Category, spent: Double, maxSpent: Double, totalSpent: Double,
    budgetLimit: Double?, format: (Double) -> String,
) {
    // Spending exactly the limit does not count as over budget. Without a limit the bar is never
    // flagged.
    val overBudget = budgetLimit != null && spent > budgetLimit
    // The share of total spending is truncated, not rounded, so 45 of 120 (37.5%) shows as 37.
    // With nothing spent it stays 0 instead of dividing by zero.
    val pct = if (totalSpent > 0) ((spent / totalSpent) * 100).toInt() else 0

    // Bar length is relative to the largest category's spend, not to the total or the budget
    // limit. For example, 30 spent against a maxSpent of 120 fills a quarter of the track, and the
    // top category always fills it completely.
    val progress by animateFloatAsState(
        (spent / maxSpent).toFloat().coerceIn(0f, 1f),
        tween(700), label = "cat_bar_${category.name}",
    )

    Column {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(category.color.copy(alpha = 0.14f)),
                    Alignment.Center,
                ) {
                    Icon(icon(category), null,
                        Modifier.size(16.dp), tint = category.color,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(displayLabel(category),
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextSecondary,
                )
                Spacer(Modifier.width(6.dp))
                // The sign comes before the number, so 37 shows as "%37".
                Text("%$pct",
                    style = MaterialTheme.typography.labelSmall,
                    color = TextMuted,
                )
            }

            // Spent / limit
            val amountText = if (budgetLimit != null)
                "${format(spent)} / ${format(budgetLimit)}"
            else
                format(spent)

            Text(amountText,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = WarningRed,
            )
        }

        Spacer(Modifier.height(6.dp))

        // Progress bar
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.06f)),
            Alignment.TopStart,
        ) {
            // The filled part takes the animated fraction of the faint track's width. Its colour
            // switches to WarningRed only when over budget.
            Box(
                Modifier
                    .fillMaxWidth(progress)
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (overBudget) WarningRed else category.color),
            )
        }
    }
}
