/*
 * Implements AuthRepository on a SupabaseClient's auth module. Both flows wrap the same
 * sessionStatus stream and map each status as it arrives, while the suspend methods pass
 * credentials and metadata straight to Supabase.
 */
package com.weldezo.monqet.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Adapts Supabase Auth into the smaller auth API used by the app. */
class SupabaseAuthRepository(private val client: SupabaseClient) : AuthRepository {

    /**
     * Emits null for every status except Authenticated, and also for an Authenticated session that
     * has no user.
     */
    override val currentUser: Flow<MonqetUser?> = CurrentUserFlow(client.auth.sessionStatus)

    /** True while the Supabase session status is still Initializing. */
    override val isInitializing: Flow<Boolean> =
        InitializingFlow(client.auth.sessionStatus)

    override suspend fun signUpWithEmail(username: String, email: String, password: String) {
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
            // The username goes into user metadata under "username". CurrentUserCollector uses it
            // as the display name only when "full_name" is absent.
            data = buildJsonObject { put("username", username) }
        }
    }

    override suspend fun signInWithEmail(email: String, password: String) {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    override suspend fun updatePassword(newPassword: String) {
        client.auth.updateUser { password = newPassword }
    }

    override suspend fun updateUsername(username: String) {
        client.auth.updateUser {
            data = buildJsonObject { put("username", username) }
        }
    }

    override suspend fun signOut() {
        client.auth.signOut()
    }
}
