/*
 * Defines the app's shared colour constants and the dark Material theme built from them; screens
 * use the constants directly as well as through MaterialTheme.
 */
package com.weldezo.monqet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val accent = Color(0xFFC9A24A)
/**
 * The accent at 15% opacity, drawn behind the avatar initial on the settings screen.
 */
val accentAlpha = accent.copy(alpha = 0.15f)
val background = Color(0xFF011336)
val surfaceCard = Color(0xFF0B1F47)
val surfaceElevated = Color(0xFF132A57)
val surfaceBorder = Color(0xFF2A3F6B)
val textSecondary = Color(0xFFA9B7C6)
val textMuted = Color(0xFF6F7F99)
val warningRed = Color(0xFFE5484D)

/**
 * Colours named by category; they are not part of the Material colour scheme.
 */
val categoryFood = Color(0xFFF2994A)
val categoryMarket = Color(0xFF27AE60)
val categoryTransport = Color(0xFF2D9CDB)
val categoryShopping = Color(0xFFBB6BD9)
val categoryHealth = Color(0xFFEB5757)
val categoryEntertainment = Color(0xFFF2C94C)
val categoryOther = Color(0xFF9AA5B1)

/** Dark theme with the gold accent on navy that every screen draws on. */
@Composable
fun MonqetTheme(content: @Composable () -> Unit) {
    // onPrimary is the navy background, so content on primary-coloured buttons takes that colour.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            onPrimary = background,
            background = background,
            surface = surfaceCard,
            onSurface = Color.White,
            error = warningRed,
        ),
        content = content,
    )
}
