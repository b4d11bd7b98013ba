/*
 * Pairs an email and a password as one immutable request value.
 */
package io.test.android.api.request

data class LoginRequest(
    val email: String,
    val password: String
)
