package com.weldezo.monqet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.MonqetViewModel
import com.weldezo.monqet.R
import com.weldezo.monqet.data.formatCurrency
import com.weldezo.monqet.ui.components.displayLabel
import com.weldezo.monqet.ui.components.icon
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.textMuted
import com.weldezo.monqet.ui.theme.textSecondary
import com.weldezo.monqet.ui.theme.warningRed
import java.text.DateFormat
import java.util.Date

/** Every expense, newest first, filtered by the search text over note and category. */
@Composable
fun HistoryScreen(vm: MonqetViewModel) {
    val expenses by vm.expenses.collectAsState()
    val currency by vm.displayCurrency.collectAsState()
    val rates by vm.exchangeRates.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    Column(Modifier.fillMaxSize().background(background).padding(horizontal = 20.dp).padding(top = 16.dp)) {
        Text(stringResource(R.string.history_title), color = Color.White, style = MaterialTheme.typography.headlineLarge)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            placeholder = ComposableSingletonsHistoryScreenKt.searchPlaceholder,
            leadingIcon = ComposableSingletonsHistoryScreenKt.searchIcon,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        val labels = expenses.associate { it.id to displayLabel(it.category) }
        val shown = expenses.filter {
            query.isBlank() || it.note.contains(query, ignoreCase = true) ||
                labels[it.id].orEmpty().contains(query, ignoreCase = true)
        }
        if (shown.isEmpty()) {
            Text(stringResource(R.string.history_empty), color = textMuted, style = MaterialTheme.typography.bodyMedium)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(shown, key = { it.id }) { expense ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(expense.category.color.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(icon(expense.category), null, Modifier.size(18.dp), tint = expense.category.color) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(expense.note.ifBlank { labels[expense.id].orEmpty() }, color = Color.White)
                        Text(
                            "${labels[expense.id]} · ${dateFormat.format(Date(expense.timestamp))}",
                            color = textSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(formatCurrency(expense.amount, currency, rates), color = warningRed)
                    IconButton(onClick = { vm.deleteExpense(expense) }) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.history_delete), tint = textMuted)
                    }
                }
            }
            item(content = ComposableSingletonsHistoryScreenKt.bottomSpacer)
        }
    }
}
