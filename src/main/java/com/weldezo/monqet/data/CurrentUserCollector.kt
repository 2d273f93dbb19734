package com.weldezo.monqet.data

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Emits a [MonqetUser] for authenticated sessions and null otherwise. */
internal class CurrentUserCollector(
    private val downstream: FlowCollector<MonqetUser?>,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        // A session without a user yields null, the same as any non-authenticated status.
        val user = when (value) {
            is SessionStatus.Authenticated -> value.session.user?.let { u ->
                // Prefer full_name from metadata, falling back to username.
                val meta = u.userMetadata
                // jsonPrimitive throws if a key holds an object or array, ending the collection; a
                // JSON null falls through to the next key.
                MonqetUser(
                    id = u.id,
                    email = u.email,
                    displayName = meta?.get("full_name")?.jsonPrimitive?.contentOrNull
                        ?: meta?.get("username")?.jsonPrimitive?.contentOrNull,
                    avatarUrl = meta?.get("avatar_url")?.jsonPrimitive?.contentOrNull,
                )
            }
            else -> null
        }
        // Emits on every status update, even when the user is unchanged.
        downstream.emit(user)
    }
}
