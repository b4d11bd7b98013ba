/*
 * Persists the signed-in tester's session in one private SharedPreferences file, and every getter
 * reads the stored value on each call with no cache. saveUserData writes the token, id, name and
 * avatar together. Login state comes from the API token alone.
 */
package io.test.android

import android.content.Context
import android.content.SharedPreferences
import io.test.android.data.model.User

/**
 * The signed-in tester's data, the FCM registration token and the session annotation, kept in SharedPreferences.
 * Callers read some values both as a property and through a getter function, so the property getters carry other JVM names.
 */
class UserPreferences(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @get:JvmName("apiTokenValue")
    val apiToken: String?
        get() = preferences.getString(KEY_API_TOKEN, null)

    fun getApiToken(): String? = apiToken

    /**
     * Logged in means a non-empty stored token, so an empty token saved by saveUserData counts as
     * logged out.
     */
    @get:JvmName("loggedInValue")
    val isLoggedIn: Boolean
        get() = !apiToken.isNullOrEmpty()

    fun isLoggedIn(): Boolean = isLoggedIn

    /**
     * -1 when no user has been saved, or after clear().
     */
    @get:JvmName("userIDValue")
    val userID: Int
        get() = preferences.getInt(KEY_USER_ID, -1)

    fun getUserID(): Int = userID

    val registrationToken: String?
        get() = preferences.getString(KEY_REGISTRATION_TOKEN, null)

    val startSessionInput: String?
        get() = preferences.getString(KEY_START_SESSION_INPUT, null)

    /**
     * The four values go through one editor. apply() updates the in-memory values at once and
     * writes to disk in the background, so reads made right after this call already see the new
     * user.
     */
    fun saveUserData(user: User) {
        preferences.edit()
            .putString(KEY_API_TOKEN, user.apiToken)
            .putInt(KEY_USER_ID, user.id)
            .putString(KEY_DISPLAY_NAME, user.displayName)
            .putString(KEY_AVATAR_URL, user.avatarUrl)
            .apply()
    }

    fun saveRegistrationToken(token: String) {
        preferences.edit().putString(KEY_REGISTRATION_TOKEN, token).apply()
    }

    fun saveStartSessionInput(input: String) {
        preferences.edit().putString(KEY_START_SESSION_INPUT, input).apply()
    }

    fun getDisplayName(): String? = preferences.getString(KEY_DISPLAY_NAME, null)

    // null when the tester has no avatar (empty URL)
    fun getAvatarUrl(): String? = preferences.getString(KEY_AVATAR_URL, null)?.takeIf { it.isNotEmpty() }

    /**
     * Removes every key, including the registration token and the session input, not only the
     * login data.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "user_preferences"
        private const val KEY_API_TOKEN = "api_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_AVATAR_URL = "avatar_url"
        private const val KEY_REGISTRATION_TOKEN = "registration_token"
        private const val KEY_START_SESSION_INPUT = "start_session_input"
    }
}
