/*
 * Robolectric smoke tests that the App starts Koin with the Application and UserPreferences
 * resolvable, and that the login screen shows its email and password fields and log-in, sign-up
 * and QR buttons, found by walking the window's view tree.
 */
package io.test.android

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import io.test.android.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {

    @After
    fun tearDown() {
        // The next test's Application starts Koin again, so the global context must be cleared
        // here.
        stopKoin()
    }

    @Test
    fun applicationStartsKoin() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is App)
        val koin = GlobalContext.getOrNull()
        assertNotNull("Koin not started by the Application", koin)
        // Koin must hand back the very Application instance Robolectric created.
        assertEquals(application, koin!!.get<Application>())
        assertNotNull(koin.get<UserPreferences>())
    }

    @Test
    fun loginScreenShowsFieldsAndButtons() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        val email = activity.findViewById<EditText>(R.id.email)
        val password = activity.findViewById<EditText>(R.id.password)
        assertTrue(email.isShown)
        assertTrue(password.isShown)

        // Button labels are lowercased so the checks below ignore case; hidden buttons are
        // dropped.
        val buttons = buttons(activity.window.decorView).filter { it.isShown }.map { it.text.toString().lowercase() }
        assertTrue(activity.findViewById<Button>(R.id.loginButton).isShown)
        // "log" matches both "Log in" and "Login".
        assertTrue("buttons: $buttons", buttons.any { it.contains("log") })
        assertTrue("buttons: $buttons", buttons.any { it.contains("sign up") })
        assertTrue("buttons: $buttons", buttons.any { it.contains("qr") })
    }

    /**
     * Collects every Button depth-first, whether shown or not.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
