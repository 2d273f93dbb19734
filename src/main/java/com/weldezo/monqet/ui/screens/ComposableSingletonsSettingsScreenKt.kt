/*
 * Holds fixed composable content for the settings screen: text labels, button contents, a back
 * icon and a language picker section. Each value is a lambda stored once in a singleton object and
 * handed to the screen's slots. The language section reads the app-specific locale list from
 * AppCompatDelegate and passes each option a label, a flag that is true for the current language,
 * and a click lambda that replaces that locale list.
 */
package com.weldezo.monqet.ui.screens

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat

import com.weldezo.monqet.R
import com.weldezo.monqet.ui.theme.accent

/**
 * Each val is created once, when the object is first used, so the screen receives the same lambda
 * instance on every recomposition.
 */
object ComposableSingletonsSettingsScreenKt {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, contentDescription = null, tint = Color.White)
    }

    /**
     * The RowScope receiver means this lambda can only be used as content of a slot that provides
     * a RowScope, such as a button's content.
     */
    internal val changeAvatarText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_avatar_change), color = accent, fontWeight = FontWeight.Bold)
    }

    internal val usernameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_username))
    }

    internal val saveUsernameText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_save_username), fontWeight = FontWeight.Bold)
    }

    /**
     * Called with a BoxScope receiver, so it goes inside a Box-scoped slot; the Column adds 20 dp
     * of padding on every side.
     */
    internal val languageSection: @Composable BoxScope.() -> Unit = {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                stringResource(R.string.settings_language_section),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))
            // Language of the app-specific locale, or null when the system language is followed
            val applicationLocales = AppCompatDelegate.getApplicationLocales()
            // Only the language code is kept, so a locale of fr-CA gives "fr". An empty list, or a
            // null first entry, gives null.
            val currentLanguage = if (applicationLocales.isEmpty) null else applicationLocales[0]?.language
            // Selected when no app-specific locale is set; clicking it sets an empty list, which
            // AppCompat treats as following the system locale.
            LanguageOption(
                stringResource(R.string.settings_language_system),
                currentLanguage == null,
                remember { { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) } }
            )
            // Adds one option per pair, selected when its tag equals the current language code;
            // remember(tag) keeps each click lambda and makes a new one only when the tag changes.
            for ((tag, name) in namedLanguageTags) {
                LanguageOption(
                    name,
                    currentLanguage == tag,
                    remember(tag) { { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag)) } }
                )
            }
        }
    }

    internal val newPasswordLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_new_password))
    }

    internal val confirmPasswordLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_confirm_new_password))
    }

    internal val subscriptionsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.subscriptions_settings_entry))
    }

    internal val importCsvText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_import_csv))
    }

    internal val exportCsvText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_export_csv))
    }

    internal val signOutText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_sign_out))
    }

    /**
     * This label and categoryBudgetLabel show the same string resource.
     */
    internal val budgetLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_budget_hint))
    }

    internal val categoryBudgetLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_budget_hint))
    }
}
