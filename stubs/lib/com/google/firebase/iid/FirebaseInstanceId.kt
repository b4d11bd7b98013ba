// Stand-in for Firebase Instance ID (com.google.firebase.iid, firebase-iid), which needs Google's servers: only the
// members this app calls. The token is made on the device (a random UUID) and kept in the app's shared preferences.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** Completes with this app installation's token, made the first time it is asked for. */
    val instanceId: Task<InstanceIdResult>
        get() {
            val preferences = application().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val token = synchronized(this) {
                preferences.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
                    preferences.edit().putString(KEY_TOKEN, it).apply()
                }
            }
            return Tasks.forResult(InstanceIdResult(token))
        }

    companion object {
        private const val PREFERENCES = "com.google.firebase.iid"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseInstanceId()

        /**
         * Works without a FirebaseApp here, unlike firebase-iid, which throws without one.
         */
        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance

        /** The running app (getInstance() has no context argument). */
        private fun application(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
