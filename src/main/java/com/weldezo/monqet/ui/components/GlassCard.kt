package com.weldezo.monqet.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.ui.theme.surfaceBorder
import com.weldezo.monqet.ui.theme.surfaceCard

/** A rounded card on the surface colour with a faint border; content is laid out in a Box. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    elevation: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(cornerRadius),
        color = surfaceCard,
        border = BorderStroke(1.dp, surfaceBorder.copy(alpha = 0.5f)),
        shadowElevation = elevation,
    ) {
        Box(content = content)
    }
}
