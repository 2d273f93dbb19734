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
 * Each value is a fixed composable lambda built once, so the same instances are reused rather than
 * created on every composition.
 */
object ComposableSingletonsSettingsScreenKt {
    internal val `lambda$72009398`: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, contentDescription = null, tint = Color.White)
    }

    internal val `lambda$92135592`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_avatar_change), color = accent, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1750459051`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_username))
    }

    internal val `lambda$297204225`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_save_username), fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_1868949038`: @Composable BoxScope.() -> Unit = {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                stringResource(R.string.settings_language_section),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))
            // Language of the app-specific locale, or null when the system language is followed
            val applicationLocales = AppCompatDelegate.getApplicationLocales()
            // Only the first locale counts, and only its language code, so "en-GB" compares as
            // "en". A null first entry also reads as following the system.
            val currentLanguage = if (applicationLocales.isEmpty) null else applicationLocales[0]?.language
            LanguageOption(
                stringResource(R.string.settings_language_system),
                currentLanguage == null,
                remember { { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) } }
            )
            // An option shows as selected when its tag equals the current language code. While the
            // system language is followed, currentLanguage is null.
            for ((tag, name) in namedLanguageTags) {
                LanguageOption(
                    name,
                    currentLanguage == tag,
                    remember(tag) { { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag)) } }
                )
            }
        }
    }

    internal val `lambda$2059233381`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_new_password))
    }

    internal val `lambda$816699548`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_confirm_new_password))
    }

    internal val `lambda$1888540198`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.subscriptions_settings_entry))
    }

    internal val `lambda$48901405`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_import_csv))
    }

    internal val `lambda$_861978338`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_export_csv))
    }

    internal val `lambda$_1772858081`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_sign_out))
    }

    internal val `lambda$_1296156890`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_budget_hint))
    }

    internal val `lambda$_617956635`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_budget_hint))
    }
}
