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
import com.weldezo.monqet.ui.theme.Accent
import com.weldezo.monqet.ui.theme.AccentAlpha
import com.weldezo.monqet.ui.theme.Background
import com.weldezo.monqet.ui.theme.SurfaceElevated
import com.weldezo.monqet.ui.theme.TextSecondary
import com.weldezo.monqet.ui.theme.WarningRed
import java.util.Calendar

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
    // Keyed on currency and rates, so the same lambda instance is kept across recompositions until
    // one of them changes. Every amount on the screen goes through it, so all amounts switch
    // currency together.
    val formatAmount: (Double) -> String = remember(displayCurrency, exchangeRates) {
        { amt -> formatAmountFor(displayCurrency, exchangeRates, amt) }
    }

    val monthlyBudget by vm.monthlyBudget.collectAsState()
    // The month total is the sum of the per-category amounts, so it only counts categories present
    // in the breakdown. An empty map gives 0.0.
    val monthlySpent = breakdown.values.sum()
    // The comparison is strict, so spending exactly equal to the budget does not count as over
    // budget.
    val overBudget = monthlySpent > monthlyBudget
    // Not remembered, so the insight text is rebuilt on every recomposition from the current
    // breakdown and budget.
    val insight = buildInsight(breakdown, monthlySpent, monthlyBudget, formatAmount)

    // A Box lets the FAB cluster float over the scrolling column instead of taking space in it.
    Box(modifier = Modifier.fillMaxSize().background(Background)) {
        // The 100dp bottom padding leaves room so the last category bar can scroll clear of the
        // floating buttons.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 16.dp, bottom = 100.dp)
        ) {
            // Remembered with no key, so the hour is read once when the screen enters composition
            // and the greeting does not change while it stays open. Hours 5 to 11 get the morning
            // text, 12 to 17 the afternoon text, and 18 through 4 the plain greeting.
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
                val avatar by vm.avatar.collectAsState()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(AccentAlpha)
                            .clickable(onClick = onSettingsClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // A delegated state property cannot be smart-cast, so it is copied into a
                        // local first. That makes the null check below narrow it to a bitmap.
                        val bitmap = avatar
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            // Blank or whitespace-only names fall back to "M". Only the first
                            // character is shown, uppercased.
                            Text(
                                text = (username.ifBlank { "M" }).take(1).uppercase(),
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                                color = Accent
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            text = stringResource(greeting),
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextSecondary
                        )
                        Text(
                            text = username.ifBlank { "Monqet" },
                            style = MaterialTheme.typography.headlineMedium,
                            color = Color.White
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This flag lives only in this row's composition. It resets to closed if the
                    // header leaves composition.
                    var showFeedback by remember { mutableStateOf(false) }
                    IconButton(onClick = { showFeedback = true }) {
                        Icon(
                            Icons.Filled.RateReview,
                            contentDescription = stringResource(R.string.home_feedback),
                            tint = Accent
                        )
                    }
                    IconButton(onClick = onSettingsClick) {
                        Icon(
                            Icons.Filled.Settings,
                            contentDescription = stringResource(R.string.home_settings),
                            tint = Accent
                        )
                    }
                    // The feedback state is only collected while the dialog is shown, and the
                    // subscription ends when it is dismissed.
                    if (showFeedback) {
                        val feedbackState by vm.feedbackState.collectAsState()
                        FeedbackDialog(
                            state = feedbackState,
                            onSend = vm::sendFeedback,
                            onDismiss = { showFeedback = false }
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))

            // Today's total card
            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 24.dp) {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text(
                        text = stringResource(R.string.home_today),
                        style = MaterialTheme.typography.bodyLarge,
                        color = TextSecondary
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = formatAmount(todayTotal),
                        style = MaterialTheme.typography.headlineLarge,
                        color = Accent
                    )
                    Spacer(Modifier.height(8.dp))
                    MonthlyBudgetBar(
                        budget = monthlyBudget,
                        formatAmount = formatAmount,
                        overBudget = overBudget
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(insight, style = MaterialTheme.typography.bodyLarge, color = Color.White)
                    if (recurringExpenses.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(
                                R.string.home_recurring_summary,
                                recurringExpenses.size,
                                formatAmount(monthlyRecurringTotal)
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextSecondary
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
                Text(
                    text = formatAmount(monthlySpent),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = WarningRed
                )
            }

            Spacer(Modifier.height(16.dp))

            // The placeholder replaces the bars entirely when no category has any spending
            // recorded.
            if (breakdown.isEmpty()) {
                EmptyBreakdown()
            } else {
                // This is the largest single category amount. Each bar receives both it and the
                // month total.
                val max = breakdown.values.maxOrNull() ?: 1.0
                // Iterating the enum entries, rather than the map, keeps bars in a fixed category
                // order regardless of map ordering.
                Category.entries.forEach { cat ->
                    val amount = breakdown[cat] ?: 0.0
                    // Categories missing from the map, or with zero or negative amounts, get no
                    // bar and no spacer.
                    if (amount > 0.0) {
                        CategoryBar(
                            category = cat,
                            amount = amount,
                            max = max,
                            total = monthlySpent,
                            budget = categoryBudgets[cat],
                            formatAmount = formatAmount
                        )
                        Spacer(Modifier.height(14.dp))
                    }
                }
            }
        }

        // The context is captured during composition because the picker callback runs later,
        // outside any composable scope.
        val context = LocalContext.current
        var menuExpanded by remember { mutableStateOf(false) }
        // The picker returns null when the user backs out without choosing, and then nothing
        // happens.
        val pickPhotoLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            if (uri != null) {
                // openInputStream may return null for a provider that has no data. The stream is
                // not closed here, so it stays open for scanReceiptFromGallery.
                val input = context.contentResolver.openInputStream(uri)
                if (input != null) {
                    vm.scanReceiptFromGallery(input)
                }
            }
        }

        // FAB cluster
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.End
        ) {
            // The Box is the anchor for the DropdownMenu, so the menu opens attached to the small
            // button.
            Box(contentAlignment = Alignment.TopStart) {
                // The same button toggles the menu, so a second tap closes it.
                SmallFloatingActionButton(
                    onClick = { menuExpanded = !menuExpanded },
                    shape = RoundedCornerShape(14.dp),
                    containerColor = SurfaceElevated,
                    contentColor = Accent
                ) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.cth_menu))
                }

                // The menu is closed before each action, so it is not left open behind the camera
                // or picker.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.cth_button) + " (main)") },
                        leadingIcon = { Icon(Icons.Filled.TouchApp, contentDescription = null) },
                        onClick = { menuExpanded = false; onLaunchCamera() }
                    )
                    // ImageOnly limits the system picker to images; video is excluded.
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

            // The large button calls the view model directly. The menu's first entry goes through
            // onLaunchCamera instead, which defaults to doing nothing.
            ExtendedFloatingActionButton(
                onClick = { vm.scanReceiptFullscreen() },
                containerColor = Accent,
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
