/*
 * Holds a user's id with optional email, display name and avatar URL.
 */
package com.weldezo.monqet.data

data class MonqetUser(
    val id: String,
    val email: String?,
    val displayName: String?,
    val avatarUrl: String?,
)
