package io.test.android

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import io.test.android.api.service.MessagingService
import io.test.android.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** In a class of its own: MessagingService's companion keeps the first UserPreferences it is given, as in one app process. */
class PushTokenJobTest : ServerTest() {

    private fun tokens() = server.state("device_registration_tokens").filter { it["tester_id"].toString().startsWith("1") }

    @Test
    fun loginSendsTheInstanceTokenOnceAndNewTokensFollow() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email).setText("anna@example.com")
        login.findViewById<EditText>(R.id.password).setText("secret1")
        login.findViewById<TextView>(R.id.loginButton).performClick()
        waitUntil("the token at the server") { tokens().isNotEmpty() }
        waitUntil("the token kept") { UserPreferences(app).registrationToken != null }
        val token = UserPreferences(app).registrationToken
        assertEquals(listOf(token), tokens().map { it["token"] })
        assertEquals("Android 15", tokens().single()["os_version"])

        MessagingService.fetchCurrentTokenAndSendToServer(app)
        Thread.sleep(300)
        assertEquals(1, tokens().size)

        val service = Robolectric.buildService(MessagingService::class.java).get()
        val console = System.out
        val log = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        try {
            service.onNewToken("new-token")
            waitUntil("the new token at the server") { tokens().any { it["token"] == "new-token" } }
        } finally {
            System.setOut(console)
        }
        assertTrue(log.toString(), log.toString().contains("POST ${server.url()}/tester/v1/device_registration_tokens"))
        assertFalse("the API token is kept out of the log", log.toString().contains(UserPreferences(app).getApiToken()!!))
        waitUntil("the new token kept") { UserPreferences(app).registrationToken == "new-token" }

        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "cycle-7"); putString("text", "hi") }))
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").any { it.msg.contains("cycle-7") })
    }
}
