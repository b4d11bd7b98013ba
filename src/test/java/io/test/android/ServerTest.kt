package io.test.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import io.test.android.data.model.User
import io.test.stubserver.StubServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Base of the job tests: the stand-in server on a free port, the app pointed at it, Koin stopped after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        // Port 0 asks the system for any free port, so runs never clash over a fixed one.
        server = StubServer.start(0)
        // Cleared again in stopServer, so a test never sees an earlier test's address.
        System.setProperty("tester.server", server.url())
        // The host's part: Android creates the manifest's providers, Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "io.test.android.com.squareup.picasso")
    }

    @After
    fun stopServer() {
        // Robolectric builds a new App for every test, and App starts Koin. If Koin were left
        // running, the next test's start would fail because Koin is already started.
        stopKoin()
        server.stop()
        System.clearProperty("tester.server")
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Logs a seeded tester in the way the login job leaves it: the user kept in UserPreferences. */
    fun logIn(token: String = "token-anna", id: Int = 1, name: String = "Anna Tester") {
        UserPreferences(app).saveUserData(User(apiToken = token, id = id, displayName = name, avatarUrl = "", email = ""))
    }

    /** Idles the main looper until [condition] holds, with a bound: network calls answer on background threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
        // With a timeoutMs of 0 or less the loop never runs, and the test fails at once.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Idling first runs what background callbacks have posted to the main thread, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Gives background threads time to answer: at the 15000 ms default, that is at most
            // about 750 passes.
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Robolectric takes the intent off its queue: a second call gives the next one, or null when
     * none is left.
     */
    fun nextActivity(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * A failing proxy takes the stand-in's place on its port: every call from now on gets a 502 with an HTML page. It
     * answers on the server's own connections, so none that the app keeps alive is left dropped by a stopped server.
     */
    fun gatewayDown() {
        server.answerWith { exchange ->
            exchange.requestBody.readBytes()
            val page = "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray()
            // The exact byte count of the page makes a fixed-length reply; a length of 0 would
            // mean chunked.
            exchange.sendResponseHeaders(502, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
    }

    /** Picasso instances alive: each has a dispatcher thread of its own. */
    fun picassoLoaders(): Int = Thread.getAllStackTraces().keys.count { it.name == "Picasso-Dispatcher" && it.isAlive }

    /** The texts a user sees in [view]'s tree. */
    fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, and isShown is also false when an ancestor is
        // hidden.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // EditText and Button are TextViews too, so field and button texts are included.
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
