/*
 * Immutable Moshi model of a user, including their API token; no field is nullable or has a
 * default, and as a plain class it compares by reference.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

class User(
    @Json(name = "api_token") val apiToken: String,
    @Json(name = "id") val id: Int,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "avatar_url") val avatarUrl: String,
    @Json(name = "email") val email: String
)
