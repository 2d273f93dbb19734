/*
 * Builds the app's navigation shell: a scaffold whose bottom bar switches between three tab
 * routes, and whose NavHost also holds settings and subscriptions routes that are only reached by
 * explicit navigation. A single MonqetViewModel and a single AuthViewModel are shared by every
 * destination, so all screens read the same StateFlows and call back into the same instances. Auth
 * state is collected once at the top and passed down. Screen-specific flows are collected inside
 * their own destination, so they are only observed while that route is composed. An add-expense
 * sheet is drawn over whatever route is showing while the view model's showAddSheet flag is true.
 */
package com.weldezo.monqet.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import com.weldezo.monqet.AuthViewModel
import com.weldezo.monqet.MonqetViewModel
import com.weldezo.monqet.data.formatCurrency
import com.weldezo.monqet.ui.screens.AddExpenseSheet
import com.weldezo.monqet.ui.screens.AnalyticsScreen
import com.weldezo.monqet.ui.screens.HistoryScreen
import com.weldezo.monqet.ui.screens.HomeScreen
import com.weldezo.monqet.ui.screens.SettingsScreen
import com.weldezo.monqet.ui.screens.SubscriptionsScreen
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.surfaceCard
import com.weldezo.monqet.ui.theme.textMuted
import com.weldezo.monqet.ui.theme.textSecondary
import org.koin.androidx.compose.koinViewModel

/**
 * This order sets the left-to-right order of the tabs. Settings and subscriptions are not listed,
 * so no tab is highlighted while either of them is showing.
 */
private val bottomNavItems = listOf(Screen.Home, Screen.Analytics, Screen.History)

/**
 * vm defaults to the Koin-provided instance, but authVm must be passed in. onLaunchCamera is
 * forwarded to both HomeScreen and AddExpenseSheet; it defaults to a no-op, so the camera action
 * does nothing unless the caller supplies one.
 */
@Composable
fun MonqetNavHost(
    vm: MonqetViewModel = koinViewModel(),
    authVm: AuthViewModel,
    onLaunchCamera: () -> Unit = {},
) {
    // The controller is remembered across recompositions, and every navigate and popBackStack call
    // in this function goes through it.
    val navController = rememberNavController()
    val showAddSheet by vm.showAddSheet.collectAsState()
    // Observing the back stack as state makes this composable recompose after each navigation,
    // which is what keeps tab selection current.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val currentUser by authVm.currentUser.collectAsState()
    val isLoading by authVm.isLoading.collectAsState()
    val authError by authVm.authError.collectAsState()
    val settingsSaved by authVm.settingsSaved.collectAsState()
    // Falls back from display name to email and then to an empty string when there is no user, so
    // screens always receive a non-null String.
    val displayName = currentUser?.displayName ?: currentUser?.email ?: ""

    Scaffold(
        containerColor = background,
        bottomBar = {
            NavigationBar(
                containerColor = surfaceCard,
                tonalElevation = 0.dp,
            ) {
                // The == true check turns a null destination, as before any entry exists, into an
                // unselected tab rather than a null Boolean.
                bottomNavItems.forEach { screen ->
                    // A tab counts as selected when its route is anywhere in the current destination's hierarchy
                    val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
                    // The same resolved string serves as the visible label and as the icon's
                    // accessibility description.
                    val label = stringResource(screen.labelRes)
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navController.navigate(screen.route) {
                                // Pops back to the graph's start destination, which is Home, and
                                // saves the popped state, so tabs never pile up. For example, Home
                                // then Analytics then History leaves a stack of Home and History,
                                // and Back returns to Home.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                // Tapping the tab that is already on top does not push a second
                                // copy of it.
                                launchSingleTop = true
                                // Brings back the state saved by the popUpTo above when a
                                // previously visited tab is reopened.
                                restoreState = true
                            }
                        },
                        icon = { Icon(screen.icon, contentDescription = label) },
                        label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = accent,
                            selectedTextColor = accent,
                            indicatorColor = accent.copy(alpha = 0.15f),
                            unselectedIconColor = textSecondary,
                            unselectedTextColor = textMuted,
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(innerPadding),
            enterTransition = {
                fadeIn(tween(250)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(250))
            },
            exitTransition = {
                fadeOut(tween(200)) + slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(200))
            },
            popEnterTransition = {
                fadeIn(tween(250)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(250))
            },
            popExitTransition = {
                fadeOut(tween(200)) + slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(200))
            },
        ) {
            composable(Screen.Home.route) {
                // Settings is pushed on top of Home with a plain string route, which must match
                // the "settings" destination registered below; Back from settings returns to Home.
                HomeScreen(vm, displayName, onSettingsClick = { navController.navigate("settings") }, onLaunchCamera = onLaunchCamera)
            }
            composable(Screen.Analytics.route) {
                AnalyticsScreen(vm)
            }
            composable(Screen.History.route) {
                HistoryScreen(vm)
            }
            // Budget, currency and import state is collected here and not at the top level, so
            // these flows are only observed while settings is on screen.
            composable("settings") {
                val categoryBudgets  by vm.categoryBudgets.collectAsState()
                val monthlyBudget    by vm.monthlyBudget.collectAsState()
                val displayCurrency  by vm.displayCurrency.collectAsState()
                val exchangeRates    by vm.exchangeRates.collectAsState()
                val csvImportCount   by vm.csvImportCount.collectAsState()
                val avatar           by vm.avatar.collectAsState()
                // The context is captured during composition so the export callback can hand its
                // contentResolver to the view model together with the chosen URI.
                val context          = LocalContext.current
                // Profile, password and sign-out callbacks go to the auth view model, while
                // budgets, currency, rates, CSV, avatar, SMS and app-lock settings go to the main
                // view model. Both sets are passed as method references.
                SettingsScreen(
                    displayName         = displayName,
                    isLoading           = isLoading,
                    error               = authError,
                    settingsSaved       = settingsSaved,
                    categoryBudgets     = categoryBudgets,
                    monthlyBudget       = monthlyBudget,
                    displayCurrency     = displayCurrency,
                    exchangeRates       = exchangeRates,
                    avatar              = avatar,
                    onSaveAvatar        = vm::setAvatar,
                    onExportCsv         = { uri -> vm.exportCsv(context.contentResolver, uri) },
                    onSaveProfile       = authVm::updateUsername,
                    onChangePassword    = authVm::updatePassword,
                    onSaveCategoryBudget = vm::setCategoryBudget,
                    onSaveBudget        = vm::setMonthlyBudget,
                    onSaveDisplayCurrency = vm::saveDisplayCurrency,
                    csvImportCount        = csvImportCount,
                    onImportExpenses      = vm::importExpenses,
                    onSaveExchangeRates   = vm::saveExchangeRates,
                    smsAuto             = vm.smsAuto.collectAsState().value,
                    onSetSmsAuto        = vm::setSmsImportEnabled,
                    appLock             = vm.appLock.collectAsState().value,
                    onSetAppLock        = vm::setAppLockEnabled,
                    onSignOut           = authVm::signOut,
                    onBack              = { navController.popBackStack() },
                    onNavigateSubscriptions = { navController.navigate("subscriptions") },
                )
            }
            // This route is only pushed from settings, so popBackStack here returns to settings.
            composable("subscriptions") {
                val recurring by vm.recurringExpenses.collectAsState()
                val installments  by vm.installments.collectAsState()
                val recurringTotal by vm.monthlyRecurringTotal.collectAsState()
                val installmentTotal by vm.monthlyInstallmentTotal.collectAsState()
                // Because displayCurrency and exchangeRates are collected inside this destination,
                // formatAmount is rebuilt whenever either changes, so the totals shown are
                // reformatted with the new currency or rates.
                val displayCurrency by vm.displayCurrency.collectAsState()
                val exchangeRates by vm.exchangeRates.collectAsState()
                SubscriptionsScreen(
                    recurring       = recurring,
                    installments    = installments,
                    onAddRecurring  = vm::addRecurringExpense,
                    onDeleteRecurring = vm::deleteRecurringExpense,
                    onSetRecurringActive = vm::setRecurringActive,
                    recurringMonthlyTotal = recurringTotal,
                    installmentMonthlyTotal = installmentTotal,
                    formatAmount = { formatCurrency(it, displayCurrency, exchangeRates) },
                    onAddInstallment  = vm::addInstallment,
                    onUpdateInstallment = vm::updateInstallment,
                    onDeleteInstallment = vm::deleteInstallment,
                    onBack          = { navController.popBackStack() },
                )
            }
        }

        // The sheet is emitted inside the scaffold content after the NavHost, so it appears over
        // any route, including settings and subscriptions, and not only over Home.
        if (showAddSheet) {
            val isScanning      by vm.isScanning.collectAsState()
            val scannedReceipt  by vm.scannedReceipt.collectAsState()
            val displayCurrency by vm.displayCurrency.collectAsState()
            val exchangeRates   by vm.exchangeRates.collectAsState()
            // The context supplies the contentResolver used to read an image URI picked for
            // receipt scanning.
            val context         = LocalContext.current
            // Saving adds the expense and then clears the sheet flag, while dismissing only clears
            // the flag, so a dismissed sheet discards what was typed.
            AddExpenseSheet(
                onDismiss    = { vm.closeAddSheet() },
                onSave       = { amount, category, note ->
                    vm.addExpense(amount, category, note)
                    vm.closeAddSheet()
                },
                isScanning      = isScanning,
                scannedReceipt  = scannedReceipt,
                displayCurrency = displayCurrency,
                exchangeRates   = exchangeRates,
                onScanUri       = { uri -> vm.scanReceipt(context.contentResolver, uri) },
                onLaunchCamera  = onLaunchCamera,
                onClearScannedReceipt = vm::clearScannedReceipt,
            )
        }
    }
}
