/*
 * Mutable sign-up fields start as empty strings, with the terms not accepted.
 */
package io.test.android.api.request

data class SignUpRequest (
    var first_name: String = "",
    var last_name: String = "",
    var email: String = "",
    var terms: Boolean = false
)
