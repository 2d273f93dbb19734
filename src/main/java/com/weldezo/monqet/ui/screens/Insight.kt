/*
 * Pairs an insight's text with an icon; isWarning defaults to false.
 */
package com.weldezo.monqet.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class Insight(
    val icon: ImageVector,
    val text: String,
    val isWarning: Boolean = false,
)
