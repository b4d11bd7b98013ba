/*
 * Handles Firebase Cloud Messaging callbacks and keeps the server told of this device's
 * registration token. fetchCurrentTokenAndSendToServer fetches a token only when none is saved,
 * and onNewToken submits a rotated token only while the user is logged in. Both go through
 * TesterAPI.submitDeviceRegistrationToken and save the token locally only on success, so a failed
 * submit leaves nothing saved and a later fetch tries again. Failures are logged as Firebase
 * Analytics events rather than thrown. Incoming messages are only written to the log.
 */
package io.test.android.api.service

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.test.android.UserPreferences
import io.test.android.api.TesterAPI
import io.test.android.data.Constants
import org.jetbrains.anko.doAsync
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MessagingService : FirebaseMessagingService(), KoinComponent {

    /**
     * The companion injects its own dependencies through Koin so the function can run without a
     * service instance. sendRegistrationToServer also reads these same private fields.
     */
    companion object : KoinComponent {
        private val userPreferences: UserPreferences by inject()
        private val firebaseAnalytics: FirebaseAnalytics by inject()
        private const val TAG = "MyFirebaseMsgService"
        fun fetchCurrentTokenAndSendToServer(context: Context) {
            // A saved non-empty token skips the whole fetch. A token that was never saved because
            // the user was logged out, or because a submit failed, is fetched here.
            if(userPreferences.registrationToken.isNullOrEmpty()) {
                doAsync {
                    FirebaseInstanceId.getInstance().instanceId
                            .addOnCompleteListener(OnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    val bundle = Bundle()
                                    bundle.putString(Constants.EVENT_ERROR, task.exception.toString())
                                    firebaseAnalytics.logEvent("FailedToGetFirebaseInstanceId", bundle)
                                    // The return leaves only the listener lambda, so nothing is
                                    // submitted or saved.
                                    return@OnCompleteListener
                                }

                                // A null result or token ends the callback silently.
                                task.result?.token?.let { token ->
                                    TesterAPI(context).submitDeviceRegistrationToken(token, {
                                        userPreferences.saveRegistrationToken(token)
                                    }, {
                                        val bundle = Bundle()
                                        bundle.putString(Constants.EVENT_ERROR, it.response.toString())
                                        firebaseAnalytics.logEvent("TesterAPI", bundle)
                                    })
                                }
                            })
                }
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    /**
     * Called when the FCM registration token is updated; sends it to the server.
     */
    override fun onNewToken(token: String) {
        sendRegistrationToServer(token)
    }

    /**
     * When logged out, the token is neither sent nor saved. The empty saved value then makes a
     * later fetchCurrentTokenAndSendToServer fetch and submit it.
     */
    private fun sendRegistrationToServer(token: String?) {
        token?.let { newToken ->
            if (userPreferences.isLoggedIn()) {
                TesterAPI(applicationContext).submitDeviceRegistrationToken(newToken, {
                    userPreferences.saveRegistrationToken(newToken)
                }, {
                    val bundle = Bundle()
                    // This failure handler logs response.data, whereas the companion's handler
                    // logs the whole response.
                    bundle.putString(Constants.EVENT_ERROR, it.response.data.toString())
                    firebaseAnalytics.logEvent("TesterAPI", bundle)
                })
            }
        }
    }
}
