package com.weldezo.monqet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.weldezo.monqet.AuthError
import com.weldezo.monqet.R
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.ui.theme.textSecondary
import com.weldezo.monqet.ui.theme.warningRed

/** Sign-in and register form; the register mode adds the username field. */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    authError: AuthError?,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
) {
    var registering by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().background(background).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge, color = accent)
        Text(
            stringResource(if (registering) R.string.login_register_title else R.string.login_title),
            style = MaterialTheme.typography.bodyLarge,
            color = textSecondary,
        )
        Spacer(Modifier.height(24.dp))
        if (registering) {
            OutlinedTextField(
                value = username, onValueChange = { username = it },
                label = { Text(stringResource(R.string.login_username)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = email, onValueChange = { email = it.trim() },
            label = { Text(stringResource(R.string.login_email)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (authError != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(
                    when (authError) {
                        AuthError.InvalidCredentials -> R.string.auth_error_invalid_credentials
                        AuthError.UserExists -> R.string.auth_error_user_exists
                        AuthError.WeakPassword -> R.string.auth_error_weak_password
                        AuthError.Generic -> R.string.auth_error_generic
                    }
                ),
                color = warningRed,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { if (registering) onRegister(username.trim(), email, password) else onLogin(email, password) },
            enabled = !isLoading && email.isNotBlank() && password.isNotEmpty() && (!registering || username.isNotBlank()),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = background),
        ) {
            if (isLoading) {
                CircularProgressIndicator(Modifier.size(20.dp), color = background, strokeWidth = 2.dp)
            } else {
                Text(stringResource(if (registering) R.string.login_register else R.string.login_sign_in))
            }
        }
        TextButton(onClick = { registering = !registering }) {
            Text(
                stringResource(if (registering) R.string.login_to_sign_in else R.string.login_to_register),
                color = Color.White,
            )
        }
    }
}
