/*
 * Draws the home screen of an expense tracker. It has a header with avatar, greeting and
 * feedback/settings buttons, a card for today's spending against a daily share of the monthly
 * budget, an insight line, per-category bars for the month, and floating buttons over the bottom
 * corner. HomeScreen collects its data from the view model's state flows, derives the month total
 * and an insight string, and passes plain values or State wrappers to private composables for each
 * part. One formatter lambda, rebuilt only when the display currency or rates change, formats the
 * amounts HomeScreen shows. The feedback dialog is driven by a local flag plus the view model's
 * feedback state, which is reset on each dismissal.
 */
package com.weldezo.monqet.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.MonqetViewModel
import com.weldezo.monqet.R
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.ui.components.GlassCard
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.accentAlpha
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.surfaceElevated
import com.weldezo.monqet.ui.theme.textSecondary
import com.weldezo.monqet.ui.theme.warningRed
import java.util.Calendar
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.weldezo.monqet.data.DisplayCurrency
import com.weldezo.monqet.data.formatCurrency
import com.weldezo.monqet.ui.components.MoneyText
import com.weldezo.monqet.ui.theme.textMuted
import android.content.Context
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import com.weldezo.monqet.data.RecurringExpense
import com.weldezo.monqet.ui.components.displayLabel
import com.weldezo.monqet.ui.components.icon
import androidx.compose.material.icons.rounded.MoneyOff
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Dialog
import com.weldezo.monqet.FeedbackState
import com.weldezo.monqet.data.FeedbackCategory
import kotlinx.coroutines.delay
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Root composable of the home screen. Each collectAsState recomposes the screen when its flow
 * emits, and totals, the over-budget flag and the insight are derived from those snapshots on each
 * pass rather than stored. onLaunchCamera defaults to a no-op, so the "(main)" menu item does
 * nothing unless a caller supplies it.
 */
@Composable
fun HomeScreen(
    vm: MonqetViewModel,
    username: String,
    onSettingsClick: () -> Unit,
    onLaunchCamera: () -> Unit = {}
) {
    val todayTotal by vm.todayTotal.collectAsState()
    val breakdown by vm.categoryBreakdown.collectAsState()
    val expenses by vm.expenses.collectAsState()
    val categoryBudgets by vm.categoryBudgets.collectAsState()
    val recurringExpenses by vm.recurringExpenses.collectAsState()
    val monthlyRecurringTotal by vm.monthlyRecurringTotal.collectAsState()
    val displayCurrency by vm.displayCurrency.collectAsState()
    val exchangeRates by vm.exchangeRates.collectAsState()
    // Keyed on currency and rates, so the lambda keeps the same identity across unrelated
    // recompositions. It is rebuilt only when one of those conversion inputs changes.
    val formatAmount: (Double) -> String = remember(displayCurrency, exchangeRates) {
        { amt -> formatCurrency(amt, displayCurrency, exchangeRates) }
    }

    val monthlyBudget by vm.monthlyBudget.collectAsState()
    // The month total is the sum of the per-category amounts, so it matches the bars below; an
    // empty breakdown gives 0.0.
    val monthlySpent = breakdown.values.sum()
    // The comparison is strict, so spending exactly equal to the budget is not over. With a budget
    // of 0, any positive spending counts as over.
    val overBudget = monthlySpent > monthlyBudget
    // Called during composition because buildInsight reads string resources; it is recomputed on
    // every recomposition of HomeScreen.
    val insight = buildInsight(breakdown, monthlySpent, monthlyBudget, formatAmount)

    // The outer Box lets the FAB cluster align to the bottom-end corner on top of the scrolling
    // column.
    Box(modifier = Modifier.fillMaxSize().background(background)) {
        // The 100 dp bottom padding lets the last category rows scroll up past the floating
        // buttons instead of stopping underneath them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 16.dp, bottom = 100.dp)
        ) {
            // remember has no key, so the hour is read once when this part enters composition and
            // the greeting does not change while the screen stays open. Example: 11:59 gives the
            // morning text, 12:00 the afternoon text, and 18:00 through 4:59 the plain greeting.
            val greeting = remember {
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                when (hour) {
                    in 5..11 -> R.string.home_greeting_morning
                    in 12..17 -> R.string.home_greeting_afternoon
                    else -> R.string.home_greeting
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar is a nullable bitmap; null falls back to an initial letter in the
                // circle.
                val avatar by vm.avatar.collectAsState()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the avatar opens settings, the same action as the settings icon.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(accentAlpha)
                            .clickable(onClick = onSettingsClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // Copied into a local because a delegated property read cannot be
                        // smart-cast after the null check.
                        val bitmap = avatar
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            // Shows the first character of the name, upper-cased, so "sara" shows
                            // "S"; a blank name shows "M".
                            Text(
                                text = (username.ifBlank { "M" }).take(1).uppercase(),
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                                color = accent
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            text = stringResource(greeting),
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                        // A blank username falls back to a fixed app name.
                        Text(
                            text = username.ifBlank { "Monqet" },
                            style = MaterialTheme.typography.headlineMedium,
                            color = Color.White
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While this flag is false the dialog is not composed at all, so the dialog's
                    // own remembered text and category start fresh each time it opens.
                    val showFeedback = remember { mutableStateOf(false) }
                    IconButton(onClick = { openFeedback(showFeedback) }) {
                        Icon(
                            Icons.Filled.RateReview,
                            contentDescription = stringResource(R.string.home_feedback),
                            tint = accent
                        )
                    }
                    IconButton(onClick = onSettingsClick) {
                        Icon(
                            Icons.Filled.Settings,
                            contentDescription = stringResource(R.string.home_settings),
                            tint = accent
                        )
                    }
                    if (showFeedback.value) {
                        // The feedback flow is collected only while the dialog is showing.
                        val feedbackState by vm.feedbackState.collectAsState()
                        // onDismiss both hides the dialog and resets the view model's state.
                        // Without the reset, reopening after a successful send would start in
                        // Sent, and the dialog's effect would close it again after its delay.
                        FeedbackDialog(
                            state = feedbackState,
                            onSend = vm::sendFeedback,
                            onDismiss = { dismissFeedback(vm, showFeedback) }
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))

            // Today's total card
            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 24.dp) {
                // Today's total and the budget are passed as State objects through
                // rememberUpdatedState, so SpendingCard reads their current value when it uses
                // them. overBudget comes from the month total, not from today's spending.
                SpendingCard(
                    formatMoney = formatAmount,
                    spentToday = rememberUpdatedState(todayTotal),
                    monthlyBudget = rememberUpdatedState(monthlyBudget),
                    overBudget = overBudget
                )
            }

            Spacer(Modifier.height(16.dp))

            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(insight, style = MaterialTheme.typography.bodyLarge, color = Color.White)
                    // Shown only when the recurring list is non-empty; the count covers every
                    // entry in the list, and the amount is the view model's monthly recurring
                    // total.
                    if (recurringExpenses.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(
                                R.string.home_recurring_summary,
                                recurringExpenses.size,
                                formatAmount(monthlyRecurringTotal)
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.home_this_month),
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White
                )
                // The month total is drawn in warningRed whatever the budget.
                Text(
                    text = formatAmount(monthlySpent),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = warningRed
                )
            }

            Spacer(Modifier.height(16.dp))

            // With no categories, the placeholder replaces the bars.
            if (breakdown.isEmpty()) {
                EmptyBreakdown()
            } else {
                // This is the largest category amount. Each bar's length is relative to it, so the
                // biggest category fills its whole track.
                val max = breakdown.values.maxOrNull() ?: 1.0
                // Rows follow the declaration order of Category, not amount order. Categories
                // missing from the map, or with an amount of zero or below, are skipped along with
                // their spacer.
                Category.entries.forEach { cat ->
                    val amount = breakdown[cat] ?: 0.0
                    if (amount > 0.0) {
                        // budgetLimit is null for a category without a budget, which turns off
                        // both the "spent / limit" text and the red bar.
                        CategoryBar(
                            category = cat,
                            spent = amount,
                            maxSpent = max,
                            totalSpent = monthlySpent,
                            budgetLimit = categoryBudgets[cat],
                            format = formatAmount
                        )
                        Spacer(Modifier.height(14.dp))
                    }
                }
            }
        }

        // The context is captured during composition so the picker callback can use its
        // contentResolver.
        val context = LocalContext.current
        // The small FAB toggles this flag; the menu's dismiss request and each item set it back to
        // false.
        var menuExpanded by remember { mutableStateOf(false) }
        // The launcher is a composable, so it is created here and only launched from the menu
        // item. A null uri means the picker was cancelled and nothing happens. Otherwise the add
        // sheet opens first, and then the image is passed to scanReceipt together with the content
        // resolver that can read it.
        val pickPhotoLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            if (uri != null) {
                vm.openAddSheet()
                vm.scanReceipt(context.contentResolver, uri)
            }
        }

        // FAB cluster
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.End
        ) {
            // TopStart alignment anchors the DropdownMenu to the small button's box.
            Box(contentAlignment = Alignment.TopStart) {
                SmallFloatingActionButton(
                    onClick = { menuExpanded = !menuExpanded },
                    shape = RoundedCornerShape(14.dp),
                    containerColor = surfaceElevated,
                    contentColor = accent
                ) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.cth_menu))
                }

                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    // Appends a literal "(main)" to the localized label; the item closes the menu
                    // and then calls onLaunchCamera.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.cth_button) + " (main)") },
                        leadingIcon = { Icon(Icons.Filled.TouchApp, contentDescription = null) },
                        onClick = { menuExpanded = false; onLaunchCamera() }
                    )
                    // Limits the system picker to images; the result arrives in the launcher
                    // callback above.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.cth_pick_gallery)) },
                        leadingIcon = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
                        onClick = {
                            menuExpanded = false
                            pickPhotoLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        }
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // The primary button opens the add sheet directly, the same call the picker result
            // makes before it starts scanning.
            ExtendedFloatingActionButton(
                onClick = { vm.openAddSheet() },
                containerColor = accent,
                contentColor = Color(0xFF001A16),
                shape = RoundedCornerShape(18.dp),
                icon = {
                    Icon(
                        imageVector = Icons.Filled.PhotoCamera,
                        contentDescription = stringResource(R.string.cth_button)
                    )
                },
                text = {
                    Text(
                        stringResource(R.string.cth_button),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            )
        }
    }
}

/** Formats an amount in the selected display currency using the current rates. */
private fun currencyFormatter(
    displayCurrency: State<DisplayCurrency>,
    rates: State<Map<String, Double>>,
): (Double) -> String = { amount -> formatCurrency(amount, displayCurrency.value, rates.value) }

/** Marks the feedback UI as shown. */
private fun openFeedback(showFeedback: MutableState<Boolean>) {
    // Setting this flag recomposes the header Row, which then composes FeedbackDialog.
    showFeedback.value = true
}

/** Hides the feedback UI and clears the view model's feedback state. */
private fun dismissFeedback(viewModel: MonqetViewModel, showFeedback: MutableState<Boolean>) {
    showFeedback.value = false
    // Resets the shared feedback state after hiding the dialog, so the next open does not inherit
    // a stale Sent, Error or RateLimited value.
    viewModel.resetFeedbackState()
}

/**
 * Contents of the spending card: today's total, the daily limit line and a progress bar.
 */
@Composable
private fun BoxScope.SpendingCard(
    formatMoney: (Double) -> String,
    spentToday: State<Double>,
    monthlyBudget: State<Double>,
    overBudget: Boolean,
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(
            text = stringResource(R.string.home_spent_today),
            color = textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Today's total is always drawn in warningRed, whatever overBudget says.
        MoneyText(
            amount = spentToday.value,
            style = MaterialTheme.typography.displayLarge,
            color = warningRed,
            formatter = formatMoney,
        )
        Spacer(Modifier.height(16.dp))
        // Progress against the daily limit (monthly budget ÷ 30)
        val dailyLimit = monthlyBudget.value / 30.0
        // This is today's spending as a ratio of the daily limit, clamped to 0..1 and animated
        // over 900 ms. Example: a budget of 900 gives a limit of 30, so spending 15 gives 0.5 and
        // spending 45 gives 1.5, clamped to a full bar. With a budget of 0, positive spending
        // divides to infinity and also clamps to 1.
        val animatedProgress by animateFloatAsState(
            targetValue = (spentToday.value / dailyLimit).coerceIn(0.0, 1.0).toFloat(),
            animationSpec = tween(900),
            label = "budget_progress",
        )
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.home_daily_limit),
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Shows the derived daily limit: the monthly budget divided by 30, whatever the
                // month's actual length.
                Text(
                    text = formatMoney(dailyLimit),
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Progress bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.08f)),
            ) {
                // The fill width follows the animated ratio, but its colour comes only from
                // overBudget. A full bar can therefore still be accent when overBudget is false.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(animatedProgress)
                        .height(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (overBudget) warningRed else accent),
                )
            }
        }
    }
}

/**
 * Summary content with the insight text beside a sparkle icon. When any recurring expense is
 * marked active, a second row shows the number of active entries and the given monthly total. If
 * none is active, the second row is left out.
 */
@Composable
private fun BoxScope.HomeSummaryContent(
    summary: String,
    recurring: androidx.compose.runtime.State<List<RecurringExpense>>,
    formatAmount: (Double) -> String,
    monthlyTotal: androidx.compose.runtime.State<Double>,
) {
    // spacedBy puts 12 dp between the rows, and only when both rows are present.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.AutoAwesome,
                null,
                Modifier.size(18.dp),
                tint = accent,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                summary,
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Both the check and the count use only entries whose active flag is set; inactive ones
        // are ignored.
        if (recurring.value.any { it.active }) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Autorenew, null, Modifier.size(18.dp), tint = accent)
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(
                        R.string.subscriptions_home_summary,
                        recurring.value.count { it.active },
                        formatAmount(monthlyTotal.value),
                    ),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Floating add controls: an overflow menu offering manual entry and receipt scanning, next to a
 * primary button that opens the add sheet. navigationBarsPadding keeps the buttons clear of the
 * system navigation bar. A picked receipt image follows the same path as in HomeScreen: the sheet
 * opens, then the scan starts.
 */
@Composable
private fun FloatingAddButton(
    vm: MonqetViewModel,
    context: Context,
    onMenuManualEntry: () -> Unit,
) {
    // Opened by the small button, and closed by dismissal or by either item before its action
    // runs.
    var menuOpen by remember { mutableStateOf(false) }
    // A picked image opens the add sheet and is scanned as a receipt.
    val receiptPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            vm.openAddSheet()
            vm.scanReceipt(context.contentResolver, uri)
        }
    }
    Box(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(20.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                SmallFloatingActionButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.MoreVert, null) }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(id = R.string.menu_manual_entry)) },
                        onClick = { menuOpen = false; onMenuManualEntry() },
                        leadingIcon = { Icon(Icons.Rounded.Edit, null) },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(id = R.string.menu_scan_receipt)) },
                        onClick = {
                            menuOpen = false
                            receiptPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        leadingIcon = { Icon(Icons.Rounded.Image, null) },
                    )
                }
            }
            // Elevation is zero for the default, pressed, focused and hovered states, so the
            // button draws flat.
            FloatingActionButton(
                onClick = { vm.openAddSheet() }, containerColor = accent, shape = RoundedCornerShape(20.dp),
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp),
            ) { Icon(Icons.Rounded.Add, stringResource(id = R.string.top_add_expense), Modifier.size(28.dp)) }
        }
    }
}

// One category row: its icon, label, percentage, amount text and the animated
// progress bar beneath it.
@Composable
private fun CategoryBar(
    category: Category, spent: Double, maxSpent: Double, totalSpent: Double,
    budgetLimit: Double?, format: (Double) -> String,
) {
    // A category is over budget only when it has a limit and spending strictly exceeds it; a null
    // limit never marks it over.
    val overBudget = budgetLimit != null && spent > budgetLimit
    // This is the category's share of the month total, truncated: 33.9 out of 100 gives 33. A zero
    // total gives 0 instead of dividing by zero.
    val pct = if (totalSpent > 0) ((spent / totalSpent) * 100).toInt() else 0

    // The bar length is relative to the largest category, not to the total or the limit. Example:
    // with a maximum of 200, spending 50 gives 0.25. The label includes the category name, so each
    // bar's animation is labelled separately.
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
                    color = textSecondary,
                )
                Spacer(Modifier.width(6.dp))
                // In this text the percent sign comes before the number, for example "%33".
                Text("%$pct",
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
            }

            // Spent / limit
            val amountText = if (budgetLimit != null)
                "${format(spent)} / ${format(budgetLimit)}"
            else
                format(spent)

            // Reads "spent / limit" when a limit exists and just the spent amount otherwise; it is
            // drawn in warningRed either way.
            Text(amountText,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = warningRed,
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
            // switches to warningRed only when over budget.
            Box(
                Modifier
                    .fillMaxWidth(progress)
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (overBudget) warningRed else category.color),
            )
        }
    }
}

/**
 * Placeholder for the category section when the month's breakdown is empty, centred in a fixed 100
 * dp-high box.
 */
@Composable
private fun EmptyBreakdown() {
    Box(Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.MoneyOff, null, modifier = Modifier.size(32.dp), tint = textMuted)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.home_no_expenses), color = textMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ── Feedback Dialog ────────────────────────────────────────────────────────────

@Composable
private fun FeedbackDialog(state: FeedbackState, onSend: (String, FeedbackCategory) -> Unit, onDismiss: () -> Unit) {
    // Both values are remembered inside the dialog, so they last while it stays open and reset
    // when HomeScreen removes it; the category starts at Bug.
    val text = remember { mutableStateOf("") }
    val category = remember { mutableStateOf(FeedbackCategory.Bug) }

    // Close the dialog shortly after the feedback has been sent.
    LaunchedEffect(state) {
        // The effect is keyed on state, so it restarts on every state change, and only Sent waits
        // 1200 ms before dismissing. If the state changes again during the wait, that coroutine is
        // cancelled and the dialog stays open.
        if (state == FeedbackState.Sent) {
            delay(1200)
            onDismiss()
        }
    }

    // Back or an outside tap calls onDismiss, which also resets the view model's feedback state.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.fillMaxWidth(), 20.dp) {
            // The mutable states are passed down so the chips and the text field write straight
            // into the state remembered here.
            feedbackDialogGlassContent(state, category, text, onSend)
        }
    }
}

// Card content of the feedback dialog: category chips, message field, send button
// and an error line when sending failed or was rate limited.
@Composable
private fun BoxScope.feedbackDialogGlassContent(
    feedbackState: FeedbackState,
    feedbackCategory: MutableState<FeedbackCategory>,
    feedbackText: MutableState<String>,
    onSubmit: (String, FeedbackCategory) -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
    ) {
        Text(
            stringResource(R.string.settings_feedback_section),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Category chips
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = (Alignment.Top),
        ) {
            // There is one chip per FeedbackCategory entry. Tapping a chip replaces the stored
            // choice, so exactly one chip is selected at a time.
            FeedbackCategory.entries.forEach { cat ->
                FilterChip(
                    selected = cat == feedbackCategory.value,
                    onClick = { feedbackCategory.value = cat },
                    label = { Text(feedbackCategoryLabel(cat)) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = accent,
                        selectedLabelColor = background,
                    ),
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Message input
        OutlinedTextField(
            value = feedbackText.value,
            onValueChange = { feedbackText.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            placeholder = { Text(stringResource(R.string.settings_feedback_placeholder)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = accent,
                focusedLabelColor = accent,
                cursorColor = accent,
            ),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Submit button
        Button(
            onClick = { onSubmit(feedbackText.value, feedbackCategory.value) },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = feedbackText.value.isNotBlank() && feedbackState != FeedbackState.Sending,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = background,
            ),
        ) {
            // The button is enabled only for non-blank text while the state is not Sending. Its
            // label shows a spinner while sending, the sent text after success, and the send label
            // for any other state.
            when (feedbackState) {
                FeedbackState.Sending -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Color.Black,
                )
                FeedbackState.Sent -> Text(
                    stringResource(R.string.settings_feedback_sent),
                    color = Color.Black,
                )
                else -> Text(
                    stringResource(R.string.feedback_send),
                    color = Color.Black,
                )
            }
        }

        // The error line appears only for Error and RateLimited; RateLimited gets its own message,
        // and Error gets the generic one.
        if (feedbackState == FeedbackState.Error || feedbackState == FeedbackState.RateLimited) {
            Spacer(modifier = Modifier.height(8.dp))
            val errorMsg = stringResource(
                if (feedbackState == FeedbackState.RateLimited)
                    R.string.settings_feedback_rate_limited
                else
                    R.string.settings_feedback_error,
            )
            Text(
                errorMsg,
                style = MaterialTheme.typography.bodySmall,
                color = warningRed,
            )
        }

    }
}

/**
 * Maps a feedback category to its localized chip label. It only reads resources, which is what
 * ReadOnlyComposable allows.
 */
@Composable
@ReadOnlyComposable
private fun feedbackCategoryLabel(category: FeedbackCategory): String = when (category) {
    // The when has no else branch, so a new FeedbackCategory entry will not compile until it gets
    // a label here.
    FeedbackCategory.Bug -> stringResource(R.string.feedback_category_bug)
    FeedbackCategory.Suggestion -> stringResource(R.string.feedback_category_suggestion)
    FeedbackCategory.Other -> stringResource(R.string.feedback_category_other)
}

// Picks one insight line: over budget, budget mostly used, top category, or on track.
@Composable
private fun buildInsight(
    breakdown: Map<Category, Double>,
    monthTotal: Double,
    budget: Double,
    fmt: (Double) -> String
): String {
    // With no spending yet, the start message is returned before any percentage is computed.
    if (breakdown.isEmpty()) return stringResource(R.string.home_insight_start)
    // Picks the category with the largest amount; on a tie, the first one the map yields wins.
    val topEntry = breakdown.maxByOrNull { (_, v) -> v }
    val topCat = topEntry?.key
    // The month total as a percentage of the budget, truncated; a budget of zero or below gives 0.
    val pct = if (budget > 0) (monthTotal / budget * 100).toInt() else 0
    // Branch order matters, because over budget takes priority over the high-percentage message.
    // Example with a budget of 1000: a total of 1200 gives the over-budget text with fmt(200), 700
    // gives 70% plus the top category, and 500 gives the top-category text. With a budget of 0,
    // any positive total takes the over-budget branch.
    return when {
        monthTotal > budget ->
            stringResource(R.string.home_insight_over_budget, fmt(monthTotal - budget))
        topCat != null && pct > 60 ->
            stringResource(R.string.home_insight_high_pct, pct, displayLabel(topCat))
        topCat != null ->
            stringResource(R.string.home_insight_top_category, displayLabel(topCat))
        else ->
            stringResource(R.string.home_insight_on_track)
    }
}
