/*
 * Builds the settings screen as one scrolling column of cards: profile and password, language,
 * budgets, display currency and exchange rates, data import and export, and two switches, followed
 * by buttons for subscriptions and sign-out. The screen holds only the text being typed. Every
 * saved value arrives as a parameter and every change leaves through a callback. Edit fields are
 * therefore remembered with the incoming value as their key, so they reset whenever the caller
 * passes a new one. File pickers and the SMS permission request go through activity-result
 * launchers registered at the top, which hand their results to those same callbacks.
 */
package com.weldezo.monqet.ui.screens

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.AuthError
import com.weldezo.monqet.R
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.DisplayCurrency
import com.weldezo.monqet.data.ParsedExpense
import com.weldezo.monqet.data.parseExpensesCsv
import com.weldezo.monqet.ui.components.GlassCard
import com.weldezo.monqet.ui.components.displayLabel
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.accentAlpha
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.textSecondary
import com.weldezo.monqet.ui.theme.warningRed

/** The languages offered besides the system's, by tag, each named in its own language. */
internal val namedLanguageTags = listOf("en" to "English", "tr" to "Türkçe")

/**
 * One radio row per language choice; the whole row and the radio button both call onClick, so a
 * tap on the name selects as well.
 */
@Composable
internal fun LanguageOption(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(name, color = Color.White)
    }
}

@Composable
fun SettingsScreen(
    displayName: String,
    isLoading: Boolean,
    error: AuthError?,
    settingsSaved: Boolean,
    categoryBudgets: Map<Category, Double>,
    monthlyBudget: Double,
    displayCurrency: DisplayCurrency,
    exchangeRates: Map<String, Double>,
    avatar: Bitmap?,
    onSaveAvatar: (Uri) -> Unit,
    onExportCsv: (Uri) -> Unit,
    onSaveProfile: (String) -> Unit,
    onChangePassword: (String) -> Unit,
    onSaveCategoryBudget: (Category, Double) -> Unit,
    onSaveBudget: (Double) -> Unit,
    onSaveDisplayCurrency: (DisplayCurrency) -> Unit,
    csvImportCount: Int?,
    onImportExpenses: (List<ParsedExpense>) -> Unit,
    onSaveExchangeRates: (Map<String, Double>) -> Unit,
    smsAuto: Boolean,
    onSetSmsAuto: (Boolean) -> Unit,
    appLock: Boolean,
    onSetAppLock: (Boolean) -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
    onNavigateSubscriptions: () -> Unit,
) {
    // Captured for the import launcher, which reads the picked file through this context's content
    // resolver.
    val context = LocalContext.current
    // Launchers have to be registered during composition, before any click can launch them; a
    // cancelled picker gives a null uri and nothing is saved.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onSaveAvatar(uri)
    }
    // Opens the system save dialog for a CSV file; the caller writes the export to whichever uri
    // the user picks.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) onExportCsv(uri)
    }
    // Reads the whole chosen file as text right away and hands the parsed rows to the caller; a
    // null uri or a stream that cannot be opened leaves text null, so nothing is imported.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val text = uri?.let { context.contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() } }
        if (text != null) onImportExpenses(parseExpensesCsv(text))
    }
    // The switch turns on only once RECEIVE_SMS is granted.
    val smsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onSetSmsAuto(true)
    }
    // Keyed on displayName, so the field starts from the saved name and reloads it when the caller
    // passes a new one, which drops any unsaved typing.
    var username by remember(displayName) { mutableStateOf(displayName) }
    // The password fields are not keyed: they start empty and are cleared only by the
    // change-password button.
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Keyed on monthlyBudget in the same way as the username field.
    var budgetText by remember(monthlyBudget) { mutableStateOf(monthlyBudget.toPlainString()) }

    // Scroll is applied before padding, so the 20dp inset scrolls along with the content.
    Column(
        Modifier.fillMaxSize().background(background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsSettingsScreenKt.backIcon)
            Text(stringResource(R.string.settings_title), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        }

        Section(stringResource(R.string.settings_profile_section)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(56.dp).clip(CircleShape).background(accentAlpha), contentAlignment = Alignment.Center) {
                    if (avatar != null) {
                        Image(avatar.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        // Without an avatar, shows the first letter of the name in upper case, or
                        // M when the name is blank; for ayla it shows A.
                        Text(displayName.ifBlank { "M" }.take(1).uppercase(), color = accent)
                    }
                }
                TextButton(
                    onClick = { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    content = ComposableSingletonsSettingsScreenKt.changeAvatarText,
                )
            }
            OutlinedTextField(
                username, { username = it }, Modifier.fillMaxWidth(),
                label = ComposableSingletonsSettingsScreenKt.usernameLabel, singleLine = true,
            )
            // Sends the trimmed name; the button stays disabled while a request runs or while the
            // field holds only spaces.
            Button(
                onClick = { onSaveProfile(username.trim()) },
                enabled = !isLoading && username.isNotBlank(),
                content = ComposableSingletonsSettingsScreenKt.saveUsernameText,
            )
            OutlinedTextField(
                newPassword, { newPassword = it }, Modifier.fillMaxWidth(),
                label = ComposableSingletonsSettingsScreenKt.newPasswordLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(
                confirmPassword, { confirmPassword = it }, Modifier.fillMaxWidth(),
                label = ComposableSingletonsSettingsScreenKt.confirmPasswordLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The mismatch warning waits until something is typed in the confirm field, so an
            // empty confirm field shows nothing.
            val mismatch = confirmPassword.isNotEmpty() && confirmPassword != newPassword
            if (mismatch) Text(stringResource(R.string.settings_password_mismatch), color = warningRed)
            // Enabled only for a non-empty password typed the same way twice; both fields are
            // cleared right after the call, whatever its outcome.
            Button(
                onClick = { onChangePassword(newPassword); newPassword = ""; confirmPassword = "" },
                enabled = !isLoading && newPassword.isNotEmpty() && newPassword == confirmPassword,
            ) { Text(stringResource(R.string.settings_change_password)) }
            // Both status lines come from the caller and stay visible until it clears them.
            if (settingsSaved) Text(stringResource(R.string.settings_saved), color = accent)
            if (error != null) {
                // WeakPassword gets its own message; every other AuthError falls back to the
                // generic one.
                Text(
                    stringResource(if (error == AuthError.WeakPassword) R.string.auth_error_weak_password else R.string.auth_error_generic),
                    color = warningRed,
                )
            }
        }

        GlassCard(Modifier.fillMaxWidth(), content = ComposableSingletonsSettingsScreenKt.languageSection)

        Section(stringResource(R.string.settings_budget_section)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    budgetText, { budgetText = it }, Modifier.weight(1f),
                    label = ComposableSingletonsSettingsScreenKt.budgetLabel, singleLine = true,
                )
                // Saves only a positive number: 0, a negative value or text that fails to parse,
                // such as 1,500, is ignored without any message.
                TextButton(onClick = { budgetText.toDoubleOrNull()?.takeIf { it > 0 }?.let(onSaveBudget) }) {
                    Text(stringResource(R.string.settings_save))
                }
            }
            Text(stringResource(R.string.settings_category_budgets), color = textSecondary)
            // Each category gets its own remembered text, keyed on its saved limit; the enum's
            // fixed order keeps each remember call at the same position across recompositions.
            Category.entries.forEach { category ->
                var limitText by remember(categoryBudgets[category]) {
                    mutableStateOf(categoryBudgets[category]?.toPlainString().orEmpty())
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(displayLabel(category), color = Color.White, modifier = Modifier.weight(1f))
                    OutlinedTextField(
                        limitText, { limitText = it }, Modifier.weight(1f),
                        label = ComposableSingletonsSettingsScreenKt.categoryBudgetLabel, singleLine = true,
                    )
                    // Unlike the monthly budget, a limit of 0 is accepted here; only negative or
                    // unparseable input is dropped.
                    TextButton(onClick = { limitText.toDoubleOrNull()?.takeIf { it >= 0 }?.let { onSaveCategoryBudget(category, it) } }) {
                        Text(stringResource(R.string.settings_save))
                    }
                }
            }
        }

        Section(stringResource(R.string.settings_currency_section)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip saves that currency at once; the selected chip follows whatever
                // displayCurrency the caller passes back.
                DisplayCurrency.entries.forEach { currency ->
                    FilterChip(
                        selected = currency == displayCurrency,
                        onClick = { onSaveDisplayCurrency(currency) },
                        label = { Text("${currency.symbol} ${currency.code}") },
                    )
                }
            }
            Text(stringResource(R.string.settings_exchange_rates), color = textSecondary)
            // TRY is left out because every rate is entered against one lira, as the field label
            // shows; each remaining currency keeps its own text state, keyed on its current rate.
            val rateTexts = DisplayCurrency.entries.filter { it != DisplayCurrency.TRY }.map { currency ->
                currency to remember(exchangeRates[currency.code]) {
                    mutableStateOf(exchangeRates[currency.code]?.toPlainString().orEmpty())
                }
            }
            rateTexts.forEach { (currency, text) ->
                OutlinedTextField(
                    text.value, { text.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("1 ₺ = ${currency.symbol}") },
                )
            }
            // Saves one map built from every field at once, dropping blank, unparseable and
            // non-positive entries; if one field holds 0.03 and another is empty, the map holds
            // only the first currency's code mapped to 0.03.
            TextButton(onClick = {
                onSaveExchangeRates(
                    rateTexts.mapNotNull { (c, t) -> t.value.toDoubleOrNull()?.takeIf { it > 0 }?.let { c.code to it } }.toMap()
                )
            }) { Text(stringResource(R.string.settings_save)) }
        }

        Section(stringResource(R.string.settings_data_section)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The picker accepts any text MIME type, so a CSV file labelled as plain text can
                // still be chosen.
                OutlinedButton(
                    onClick = { importLauncher.launch(arrayOf("text/*")) },
                    content = ComposableSingletonsSettingsScreenKt.importCsvText,
                )
                // The file name is only a suggestion in the save dialog; the user may change it.
                OutlinedButton(
                    onClick = { exportLauncher.launch("monqet-expenses.csv") },
                    content = ComposableSingletonsSettingsScreenKt.exportCsvText,
                )
            }
            // Appears once the caller reports how many expenses an import added; a null count
            // hides it.
            if (csvImportCount != null) {
                Text(stringResource(R.string.settings_import_done, csvImportCount), color = accent)
            }
            // Turning the switch on goes through the permission launcher instead of saving
            // directly; turning it off saves at once and leaves any granted permission in place.
            SwitchRow(stringResource(R.string.settings_sms_auto), smsAuto) { on ->
                if (on) smsPermission.launch(Manifest.permission.RECEIVE_SMS) else onSetSmsAuto(false)
            }
            // App lock needs no permission, so its callback is passed straight through.
            SwitchRow(stringResource(R.string.settings_app_lock), appLock, onSetAppLock)
        }

        OutlinedButton(
            onClick = onNavigateSubscriptions, modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsSettingsScreenKt.subscriptionsText,
        )
        Button(
            onClick = onSignOut, modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsSettingsScreenKt.signOutText,
        )
    }
}

/**
 * A card with a title and 10dp-spaced content; it is internal because the subscriptions screen
 * builds its cards on it too.
 */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * The label takes all free width, which pushes the switch to the row's end.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Drops the .0 from whole numbers, so a field shows 1500 instead of 1500.0; any other value uses
 * the normal Double text, such as 12.5.
 */
private fun Double.toPlainString(): String = if (this == toLong().toDouble()) toLong().toString() else toString()
