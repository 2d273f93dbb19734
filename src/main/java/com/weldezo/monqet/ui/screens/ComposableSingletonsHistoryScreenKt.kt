/*
 * Supplies ready-made composable lambdas for a history screen: a muted search placeholder, a 20dp
 * muted search icon, and a blank spacer used as a lazy-list item. Each is created once as an
 * object property and reused by every caller.
 */
package com.weldezo.monqet.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.weldezo.monqet.R
import com.weldezo.monqet.ui.theme.textMuted

internal object ComposableSingletonsHistoryScreenKt {
    val searchPlaceholder: @Composable () -> Unit =
        {
            Text(
                text = stringResource(id = R.string.history_search),
                color = textMuted
            )
        }

    /**
     * Has no contentDescription, so the placeholder text is the only description of the search
     * field. The fixed 20dp size is independent of the default icon size.
     */
    val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = textMuted
            )
        }

    /**
     * The LazyItemScope receiver means this runs as item content in a lazy list, adding an empty
     * row 80dp tall.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(
                modifier = Modifier.height(80.dp)
            )
        }
}
