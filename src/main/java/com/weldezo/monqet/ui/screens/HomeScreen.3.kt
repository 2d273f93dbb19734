package com.weldezo.monqet.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.MonqetViewModel
import com.weldezo.monqet.R
import com.weldezo.monqet.data.RecurringExpense
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.textSecondary

@Composable
private fun BoxScope.HomeSummaryContent(
    summary: String,
    recurring: androidx.compose.runtime.State<List<RecurringExpense>>,
    formatAmount: (Double) -> String,
    monthlyTotal: androidx.compose.runtime.State<Double>,
) {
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
        // The subscriptions row is hidden when no recurring expense is active, including when the
        // list is empty.
        if (recurring.value.any { it.active }) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Autorenew, null, Modifier.size(18.dp), tint = accent)
                Spacer(Modifier.width(10.dp))
                // Only active entries are counted: with five recurring expenses of which three are
                // active, the text receives 3.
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
 * Main add button plus a small overflow button offering manual entry or receipt scanning from a
 * picked image.
 */
@Composable
private fun FloatingAddButton(
    vm: MonqetViewModel,
    context: Context,
    onMenuManualEntry: () -> Unit,
) {
    // Kept with remember, not rememberSaveable, so an open menu closes again after a configuration
    // change.
    var menuOpen by remember { mutableStateOf(false) }
    // A picked image opens the add sheet and is scanned as a receipt.
    val receiptPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // The picker returns a null uri when it is dismissed without a choice, so cancelling
            // leaves the add sheet closed and starts no scan.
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
                // Declared in the same Box as the small button, so the menu opens anchored to that
                // button.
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
            FloatingActionButton(
                onClick = { vm.openAddSheet() }, containerColor = accent, shape = RoundedCornerShape(20.dp),
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp),
            ) { Icon(Icons.Rounded.Add, stringResource(id = R.string.top_add_expense), Modifier.size(28.dp)) }
        }
    }
}
