/*
 * Defines authentication as an observable current user and initialization flag, plus suspend
 * operations for email sign-in, sign-up, sign-out and account updates.
 */
package com.weldezo.monqet.data

import kotlinx.coroutines.flow.Flow

interface AuthRepository {
    val currentUser: Flow<MonqetUser?>
    val isInitializing: Flow<Boolean>

    suspend fun signInWithEmail(email: String, password: String)
    suspend fun signUpWithEmail(username: String, email: String, password: String)
    suspend fun signOut()
    suspend fun updateUsername(username: String)
    suspend fun updatePassword(newPassword: String)
}
