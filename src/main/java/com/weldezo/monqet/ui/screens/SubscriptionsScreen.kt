/*
 * Shows two cards, one for recurring expenses and one for installments. Each card has an add form
 * above its list, with the caller's monthly total under the title. Form fields are plain text held
 * in remembered state and parsed on every recomposition. The add button stays disabled until every
 * parsed value is valid, which is what lets its click handler unwrap them with !!. Lists, totals
 * and amount formatting all come from parameters, and every add, edit, toggle and delete goes out
 * through a callback, so rows change only when the caller passes new lists.
 */
package com.weldezo.monqet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.R
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.Installment
import com.weldezo.monqet.data.PERIOD_MONTHLY
import com.weldezo.monqet.data.PERIOD_YEARLY
import com.weldezo.monqet.data.RecurringExpense
import com.weldezo.monqet.ui.components.CategoryChip
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.textMuted
import com.weldezo.monqet.ui.theme.textSecondary

/** Recurring expenses and installments, each with its add form, list and monthly total. */
@Composable
fun SubscriptionsScreen(
    recurring: List<RecurringExpense>,
    installments: List<Installment>,
    onAddRecurring: (String, Double, Category, Int, String, Int?) -> Unit,
    onDeleteRecurring: (RecurringExpense) -> Unit,
    onSetRecurringActive: (RecurringExpense, Boolean) -> Unit,
    recurringMonthlyTotal: Double,
    installmentMonthlyTotal: Double,
    formatAmount: (Double) -> String,
    onAddInstallment: (String, Double, Int, Category) -> Unit,
    onUpdateInstallment: (Installment) -> Unit,
    onDeleteInstallment: (Installment) -> Unit,
    onBack: () -> Unit,
) {
    // Same scrolling layout as the settings screen: scroll before padding, with 16dp between
    // cards.
    Column(
        Modifier.fillMaxSize().background(background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, null, tint = Color.White) }
            Text(stringResource(R.string.subscriptions_title), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        }

        // Form state is remembered inside the card's content, so typed text survives as rows are
        // added or removed below it.
        Card(stringResource(R.string.subscriptions_recurring), stringResource(R.string.subscriptions_monthly_total, formatAmount(recurringMonthlyTotal))) {
            var name by remember { mutableStateOf("") }
            var amount by remember { mutableStateOf("") }
            // Day and month start at 1, so a monthly entry needs only a name and an amount.
            var day by remember { mutableStateOf("1") }
            var yearly by remember { mutableStateOf(false) }
            var month by remember { mutableStateOf("1") }
            var category by remember { mutableStateOf(Category.ENTERTAINMENT) }
            Field(name, R.string.subscriptions_name) { name = it }
            Field(amount, R.string.subscriptions_amount) { amount = it }
            Field(day, R.string.subscriptions_billing_day) { day = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!yearly, { yearly = false }, { Text(stringResource(R.string.subscriptions_monthly)) })
                FilterChip(yearly, { yearly = true }, { Text(stringResource(R.string.subscriptions_yearly)) })
            }
            // The month field appears only for yearly billing; its text is kept when switching
            // back to monthly, but it is then ignored.
            if (yearly) Field(month, R.string.subscriptions_billing_month) { month = it }
            Chips(category) { category = it }
            // Each parsed value is null when invalid: amount must be above 0, day within 1..31
            // and, for yearly billing only, month within 1..12.
            val amountValue = amount.toDoubleOrNull()?.takeIf { it > 0 }
            val dayValue = day.toIntOrNull()?.takeIf { it in 1..31 }
            val monthValue = if (yearly) month.toIntOrNull()?.takeIf { it in 1..12 } else null
            // The !! calls hold because the button cannot be clicked unless the enabled check
            // proved these values non-null; after adding, name and amount are cleared while day,
            // period, month and category stay for the next entry.
            Button(
                onClick = {
                    onAddRecurring(name.trim(), amountValue!!, category, dayValue!!, if (yearly) PERIOD_YEARLY else PERIOD_MONTHLY, monthValue)
                    name = ""; amount = ""
                },
                enabled = name.isNotBlank() && amountValue != null && dayValue != null && (!yearly || monthValue != null),
            ) { Text(stringResource(R.string.subscriptions_add)) }

            recurring.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Inactive entries stay in the list with a muted name; the switch flips
                        // active only through the caller.
                        Text(item.name, color = if (item.active) Color.White else textMuted)
                        // The renewal part is appended only when monthsUntilRenewal returns a
                        // value; otherwise the line ends after the billing day.
                        val renewal = item.monthsUntilRenewal()
                        Text(
                            formatAmount(item.amount) + " · " +
                                stringResource(R.string.subscriptions_day, item.billingDay) +
                                (renewal?.let { " · " + stringResource(R.string.subscriptions_renews_in, it) } ?: ""),
                            color = textSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(checked = item.active, onCheckedChange = { onSetRecurringActive(item, it) })
                    IconButton(onClick = { onDeleteRecurring(item) }) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.subscriptions_delete), tint = textMuted)
                    }
                }
            }
        }

        // One form serves for both adding and editing: editing holds the installment being
        // changed, or null for a new one.
        Card(stringResource(R.string.subscriptions_installments), stringResource(R.string.subscriptions_monthly_total, formatAmount(installmentMonthlyTotal))) {
            var editing by remember { mutableStateOf<Installment?>(null) }
            // Every field is keyed on editing, so tapping a row's edit icon reloads the form from
            // that item, and clearing editing empties it again.
            var name by remember(editing) { mutableStateOf(editing?.name.orEmpty()) }
            // The total is shown with Double.toString, so 1200.0 loads as 1200.0, not 1200.
            var total by remember(editing) { mutableStateOf(editing?.totalAmount?.toString().orEmpty()) }
            var months by remember(editing) { mutableStateOf(editing?.months?.toString().orEmpty()) }
            var category by remember(editing) { mutableStateOf(editing?.category ?: Category.SHOPPING) }
            Field(name, R.string.subscriptions_name) { name = it }
            Field(total, R.string.installments_total_amount) { total = it }
            Field(months, R.string.installments_months) { months = it }
            Chips(category) { category = it }
            // The total must be above 0 and months a positive whole number; 0 months or text like
            // 12.5 disables the button.
            val totalValue = total.toDoubleOrNull()?.takeIf { it > 0 }
            val monthsValue = months.toIntOrNull()?.takeIf { it > 0 }
            // Adds when editing is null; otherwise saves a copy of the item with only name, total,
            // months and category changed, so its other fields stay as they were. The explicit
            // clears are needed for adding: editing stays null, the remember keys do not change,
            // and without the clears the fields would keep the old text.
            Button(
                onClick = {
                    val current = editing
                    if (current == null) onAddInstallment(name.trim(), totalValue!!, monthsValue!!, category)
                    else onUpdateInstallment(current.copy(name = name.trim(), totalAmount = totalValue!!, months = monthsValue!!, category = category))
                    editing = null; name = ""; total = ""; months = ""
                },
                enabled = name.isNotBlank() && totalValue != null && monthsValue != null,
            ) { Text(stringResource(if (editing == null) R.string.subscriptions_add else R.string.installments_save)) }

            installments.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, color = Color.White)
                        // Monthly amount and remaining months are read from the installment
                        // itself, not computed here.
                        Text(
                            stringResource(R.string.installments_per_month, formatAmount(item.monthlyAmount)) + " · " +
                                stringResource(R.string.installments_remaining, item.remainingMonths()),
                            color = textSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Loads this item into the form above; nothing is saved until the button there
                    // is pressed.
                    IconButton(onClick = { editing = item }) {
                        Icon(Icons.Rounded.Edit, stringResource(R.string.installments_edit), tint = accent)
                    }
                    IconButton(onClick = { onDeleteInstallment(item) }) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.subscriptions_delete), tint = textMuted)
                    }
                }
            }
        }
    }
}

/**
 * A Section whose first line is the formatted monthly total, drawn in the accent colour.
 */
@Composable
private fun Card(title: String, total: String, content: @Composable () -> Unit) {
    Section(title) {
        Text(total, color = accent)
        content()
    }
}

/**
 * label is a string resource id, resolved here.
 */
@Composable
private fun Field(value: String, label: Int, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = true)
}

/**
 * FlowRow wraps the chips onto new lines when the categories do not fit one row; tapping the
 * selected chip just selects it again.
 */
@Composable
private fun Chips(selected: Category, onSelect: (Category) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Category.entries.forEach { CategoryChip(it, it == selected) { onSelect(it) } }
    }
}
