/*
 * Defines the fixed set of navigation destinations, pairing each route string with a label
 * resource and icon.
 */
package com.weldezo.monqet.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.ui.graphics.vector.ImageVector

import com.weldezo.monqet.R

/**
 * Being sealed, a when over Screen can be exhaustive across Home, History and Analytics, each a
 * singleton with its own route, label and icon.
 */
sealed class Screen(val route: String, @StringRes val labelRes: Int, val icon: ImageVector) {
    object Home : Screen("home", R.string.nav_home, Icons.Rounded.Home)
    object History : Screen("history", R.string.nav_history, Icons.Rounded.Receipt)
    object Analytics : Screen("analytics", R.string.nav_analytics, Icons.Rounded.BarChart)
}
