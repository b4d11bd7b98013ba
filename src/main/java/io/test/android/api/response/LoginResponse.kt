/*
 * Holds the user object of a login reply, read from the key "user".
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.User

class LoginResponse(
    @Json(name = "user") var user: User?
)
