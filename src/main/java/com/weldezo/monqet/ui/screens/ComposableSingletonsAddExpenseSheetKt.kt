/*
 * Supplies ready-made composable lambdas for an expense-entry sheet: a drag-handle bar, text and
 * icon content for camera and gallery scan actions, a muted note placeholder, and two labels for
 * the save control. Each lambda is created once as a property of a single object, so every caller
 * gets the same instance rather than a new lambda. The last two need an AnimatedVisibilityScope
 * receiver, so they can only be used as content inside an AnimatedVisibility block.
 */
package com.weldezo.monqet.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.weldezo.monqet.R
import com.weldezo.monqet.ui.theme.surfaceBorder
import com.weldezo.monqet.ui.theme.textMuted

/**
 * The properties are read-only and keep no state of their own; strings are looked up with
 * stringResource each time a lambda is composed, so they follow the current locale.
 */
internal object ComposableSingletonsAddExpenseSheetKt {
    // Drag handle at the top of the sheet
    val dragHandle: @Composable () -> Unit =
        {
            Box(
                modifier = Modifier.padding(vertical = 12.dp).size(width = 36.dp, height = 4.dp).clip(shape = CircleShape).background(color = surfaceBorder)
            )
        }

    val scanCameraText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(id = R.string.expense_scan_camera)
            )
        }

    /**
     * The null contentDescription means accessibility services get no label from the icon itself,
     * so the camera action depends on nearby text for its description.
     */
    val scanCameraIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.CameraAlt,
                contentDescription = null
            )
        }

    /**
     * Same pattern as the camera pair, resolving the gallery label at composition time.
     */
    val scanGalleryText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(id = R.string.expense_scan_gallery)
            )
        }

    /**
     * The icon has no contentDescription, like the camera icon.
     */
    val scanGalleryIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.Image,
                contentDescription = null
            )
        }

    /**
     * Drawn in textMuted so the hint is set apart from text the user types.
     */
    val notePlaceholder: @Composable () -> Unit =
        {
            Text(
                text = stringResource(id = R.string.expense_note_placeholder),
                color = textMuted
            )
        }

    /**
     * The icon carries the saved string as its contentDescription because it shows no text. Size
     * 28dp followed by 8dp vertical padding leaves 28 by 12 dp for the glyph.
     */
    val savedCheckIcon: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = stringResource(
                    id = R.string.expense_saved
                ),
                modifier = Modifier.size(
                    size = 28.dp,
                ).padding(vertical = 8.dp),
                tint = Color(0xFF001A16)
            )
        }

    /**
     * Shares the fixed colour and 8dp vertical padding of savedCheckIcon, so the label and the
     * check mark match when either is shown.
     */
    val saveText: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Text(
                text = stringResource(id = R.string.expense_save),
                modifier = Modifier.padding(vertical = 8.dp),
                color = Color(0xFF001A16),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
}
