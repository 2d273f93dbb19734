/*
 * Exposes authentication state to the UI and runs sign-up, sign-in, sign-out and account updates
 * against AuthRepository. The user and initialization flows mirror the repository, while the
 * loading, error and settings-saved flags are owned here. Every action except signOut goes through
 * runAuthAction, which resets the flags, runs the repository call in viewModelScope and turns any
 * exception into an AuthError via classify. settingsSaved stays true until clearSettingsSaved or
 * the next action resets it.
 */
package com.weldezo.monqet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.weldezo.monqet.data.AuthRepository
import com.weldezo.monqet.data.MonqetUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(private val repository: AuthRepository) : ViewModel() {

    /**
     * Keeps the upstream collection alive for 5 seconds after the last subscriber leaves, and
     * reads null until the repository emits.
     */
    val currentUser: StateFlow<MonqetUser?> = repository.currentUser
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Starts as true, so the UI treats the app as still initializing until the repository's first
     * value arrives.
     */
    val isInitializing: StateFlow<Boolean> = repository.isInitializing
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _authError = MutableStateFlow<AuthError?>(null)
    val authError = _authError.asStateFlow()

    private val _settingsSaved = MutableStateFlow(false)
    val settingsSaved = _settingsSaved.asStateFlow()

    fun signUpWithEmail(username: String, email: String, password: String) =
        runAuthAction { repository.signUpWithEmail(username, email, password) }

    fun signInWithEmail(email: String, password: String) =
        runAuthAction { repository.signInWithEmail(email, password) }

    /**
     * The saved flag is set only after the repository call returns; a thrown exception skips it
     * and leaves the flag false.
     */
    fun updatePassword(newPassword: String) =
        runAuthAction { repository.updatePassword(newPassword); _settingsSaved.value = true }

    fun updateUsername(username: String) =
        runAuthAction { repository.updateUsername(username); _settingsSaved.value = true }

    fun clearSettingsSaved() { _settingsSaved.value = false }

    /**
     * Bypasses runAuthAction, so signing out never touches the loading, error or saved flags.
     */
    fun signOut() {
        viewModelScope.launch { repository.signOut() }
    }

    /**
     * Clearing the error and saved flags first means each attempt reports only its own outcome,
     * and finally drops loading on both success and failure.
     */
    private fun runAuthAction(action: suspend () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _authError.value = null
            _settingsSaved.value = false
            try {
                action()
            } catch (e: Exception) {
                _authError.value = classify(e.message)
            } finally {
                _isLoading.value = false
            }
        }
    }

    // Maps a backend error message to an AuthError by keyword matching.
    private fun classify(message: String?): AuthError {
        // A null message becomes empty and falls through to Generic; for example, "Invalid login
        // credentials" lowercases and matches InvalidCredentials because branches are tried in
        // order.
        val msg = message?.lowercase() ?: ""
        return when {
            "invalid" in msg && "credential" in msg -> AuthError.InvalidCredentials
            "already registered" in msg || "already exists" in msg -> AuthError.UserExists
            "password" in msg && ("short" in msg || "6 character" in msg || "at least" in msg) -> AuthError.WeakPassword
            else -> AuthError.Generic
        }
    }
}
