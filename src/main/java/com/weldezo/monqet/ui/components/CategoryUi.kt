package com.weldezo.monqet.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.LocalGroceryStore
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.weldezo.monqet.R
import com.weldezo.monqet.data.Category

@Composable
@ReadOnlyComposable
fun displayLabel(category: Category): String = stringResource(
    when (category) {
        Category.FOOD -> R.string.category_food
        Category.MARKET -> R.string.category_market
        Category.TRANSPORT -> R.string.category_transport
        Category.SHOPPING -> R.string.category_shopping
        Category.HEALTH -> R.string.category_health
        Category.ENTERTAINMENT -> R.string.category_entertainment
        Category.OTHER -> R.string.category_other
    }
)

fun icon(category: Category): ImageVector = when (category) {
    Category.FOOD -> Icons.Rounded.Restaurant
    Category.MARKET -> Icons.Rounded.LocalGroceryStore
    Category.TRANSPORT -> Icons.Rounded.DirectionsCar
    Category.SHOPPING -> Icons.Rounded.ShoppingBag
    Category.HEALTH -> Icons.Rounded.LocalHospital
    Category.ENTERTAINMENT -> Icons.Rounded.Movie
    Category.OTHER -> Icons.Rounded.MoreHoriz
}

/** A selectable chip with the category's icon and label, filled with its colour when selected. */
@Composable
fun CategoryChip(category: Category, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(displayLabel(category)) },
        leadingIcon = { Icon(icon(category), null) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = category.color,
            selectedLabelColor = Color.Black,
            selectedLeadingIconColor = Color.Black,
            labelColor = Color.White,
            iconColor = category.color,
        ),
    )
}
