package io.test.android.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.test.android.login.LoginActivity
import io.test.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: starts the stand-in server, points the app at it (system property `tester.server`), starts the
 * launcher activity under Robolectric and prints the texts its first screen shows.
 * Run on demand only: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Started before the property is set, so the property can hold the address this server
        // reports.
        val server = StubServer.start(0)
        // This is set before the activity is built because Server reads the property each time it
        // forms a URL.
        System.setProperty("tester.server", server.url())
        try {
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // Runs the work that setup() left queued on the main looper, so the printed texts
            // include its results.
            shadowOf(Looper.getMainLooper()).idle()
            println("Stand-in server: ${server.url()}")
            println("Screen: ${activity.javaClass.name}")
            texts(activity.window.decorView).forEach { println("  $it") }
        } finally {
            // Stopping Koin lets the next App.onCreate start a fresh context instead of keeping
            // this one.
            stopKoin()
            server.stop()
            System.clearProperty("tester.server")
        }
    }

    /**
     * Walks children in order and skips hidden views with their subtrees. A hint is listed only
     * when the text is empty.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(
            view.text?.takeIf { it.isNotEmpty() }?.let { "${view.javaClass.simpleName}: $it" },
            view.hint?.takeIf { view.text.isNullOrEmpty() && it.isNotEmpty() }?.let { "${view.javaClass.simpleName} (hint): $it" }
        )
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
