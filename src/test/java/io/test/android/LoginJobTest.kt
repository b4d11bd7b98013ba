package io.test.android

import android.widget.EditText
import android.widget.TextView
import io.test.android.login.LoginActivity
import io.test.android.login.UserBoardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginJobTest : ServerTest() {

    private fun logInAs(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<TextView>(R.id.loginButton).performClick()
        return activity
    }

    @Test
    fun logInOpensTheDashboardWithTheTestersName() {
        val login = logInAs("anna@example.com", "secret1")
        waitUntil("the dashboard") { login.isFinishing }
        val next = nextActivity(login)!!
        assertEquals(UserBoardActivity::class.java.name, next.component!!.className)
        assertEquals("token-anna", UserPreferences(app).getApiToken())

        val board = Robolectric.buildActivity(UserBoardActivity::class.java, next).setup().get()
        assertEquals("Anna Tester", board.findViewById<TextView>(R.id.username).text.toString())
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowTheServersError() {
        val login = logInAs("anna@example.com", "wrong")
        waitUntil("the error toast") { toast() != null }
        assertEquals("Invalid email or password", toast())
        assertFalse(login.isFinishing)
        assertFalse(UserPreferences(app).isLoggedIn())

        login.findViewById<EditText>(R.id.email).setText("")
        login.findViewById<TextView>(R.id.loginButton).performClick()
        waitUntil("the blank e-mail toast") { toast() == "Email can't be blank" }
    }

    @Test
    fun loggedInTesterGoesStraightToTheDashboard() {
        logIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil("the dashboard") { login.isFinishing }
        assertTrue(nextActivity(login)!!.component!!.className == UserBoardActivity::class.java.name)
    }
}
