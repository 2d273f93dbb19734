package com.weldezo.monqet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import java.text.NumberFormat
import java.util.Locale

private val currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US)

/**
 * Shows an amount of money, animating the transitions between values.
 */
@Composable
fun MoneyText(
    amount: Double,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.displayLarge,
    color: Color = Color.White,
    animate: Boolean = true,
    formatter: (Double) -> String = remember(currencyFormatter) { currencyFormatter::format },
) {
    // Starts at zero, so the first animated display counts up from 0 to the amount.
    val animatable = remember { Animatable(0f) }
    // A new amount cancels any running animation and continues from the currently shown value.
    LaunchedEffect(amount) {
        if (animate) {
            animatable.animateTo(amount.toFloat(), animationSpec = tween(durationMillis = 800))
        } else {
            animatable.snapTo(amount.toFloat())
        }
    }
    // Without animation, or once it has settled, the exact Double is formatted instead of the
    // Float-converted animatable value, which keeps only about seven digits.
    Text(
        text = formatter(if (animate && animatable.value != amount.toFloat()) animatable.value.toDouble() else amount),
        modifier = modifier,
        color = color,
        style = style,
    )
}
