/*
 * Closed set of authentication failure kinds that classify maps error messages onto.
 */
package com.weldezo.monqet

enum class AuthError {
    InvalidCredentials,
    UserExists,
    WeakPassword,
    Generic,
}
