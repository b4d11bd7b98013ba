/*
 * Login screen. On creation it asks LoginViewModel whether a session already exists, and either
 * goes straight to the user board or starts observing login results, errors and loading state.
 * Click handlers read the credentials and pass them to the view model, open sign-up, or request
 * camera and storage permission before opening the QR scanner. On success it logs an analytics
 * login event with the stored user ID and sends the messaging token to the server. It then starts
 * UserBoardActivity and finishes itself.
 */
package io.test.android.login

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.api.request.LoginRequest
import io.test.android.api.service.MessagingService
import io.test.android.data.Constants
import io.test.android.signup.SignUpActivity
import io.test.android.util.Util
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class LoginActivity : AppCompatActivity() {

    /**
     * Resolved through Koin on first access, which happens in onCreate when isLoggedIn is
     * observed.
     */
    private val viewModel: LoginViewModel by lazy {
        getViewModel<LoginViewModel>()
    }
    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        getKoin().get()
    }
    private val preferences: UserPreferences by lazy { getKoin().get<UserPreferences>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // isLoggedIn is set once in the view model's init, so this fires as soon as it is
        // observed. When it is true, the activity finishes before observeData ever attaches the
        // other observers.
        viewModel.isLoggedIn.observe(this, Observer { loggedIn ->
            if (loggedIn) {
                // skip login activity
                onLoginSuccess()
            } else {
                // show login activity
                observeData()
            }
        })
    }

    /**
     * The View argument is unused. The fields are read as typed, with no validation, so empty
     * strings are sent unchanged.
     */
    fun login(view: View) {
        Util.hideKeyboard(this)
        val email = findViewById<EditText>(R.id.email).text.toString()
        val password = findViewById<EditText>(R.id.password).text.toString()

        viewModel.login(LoginRequest(email = email, password = password))
    }

    fun signUp(view: View) {
        val signUpIntent = Intent(this, SignUpActivity::class.java)
        startActivity(signUpIntent)
    }

    fun scanQr(view: View) {
        // request camera and storage permissions
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only onGranted is overridden, so nothing in this class reacts when a permission is
        // denied.
        Permissions.check(this, permissions, null, null, object : PermissionHandler() {
            override fun onGranted() {
                startActivity(Intent(this@LoginActivity, ScanQRCodeActivity::class.java))
            }
        })
    }

    private fun observeData() {
        // The emitted value is ignored. Any emission, including a null body, counts as a
        // successful login.
        viewModel.loginResponse.observe(this, Observer {
            onLoginSuccess()
        })

        viewModel.error.observe(this, Observer { message ->
            handleError(message)
        })

        viewModel.loading.observe(this, Observer { loading ->
            val loginButton = findViewById<MaterialButton>(R.id.loginButton)
            // The button and the progress bar are toggled in opposite directions, so only one of
            // them is visible at a time.
            loginButton.visibility = if (loading) View.GONE else View.VISIBLE

            val progressBar = findViewById<ProgressBar>(R.id.progressView)
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        })
    }

    private fun handleError(message: String?) {
        // Null comes from an unparsable error body or an exception without a message. Both cases
        // show the generic network string.
        val errorMessage = if (message.isNullOrEmpty()) {
            getString(R.string.network_issue)
        } else {
            message
        }
        Toast.makeText(
            applicationContext,
            errorMessage,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Runs both for an already stored session and after a fresh login, so the analytics event and
     * the token upload happen in either case.
     */
    private fun onLoginSuccess() {
        val params = Bundle()
        params.putString("login", "password")
        firebaseAnalytics.setUserId(preferences.userID.toString())
        firebaseAnalytics.logEvent(Constants.EVENT_LOGIN_PERFORMED, params)

        MessagingService.fetchCurrentTokenAndSendToServer(applicationContext)

        val startIntent = Intent(this, UserBoardActivity::class.java)
        startActivity(startIntent)
        // Finishing removes the login screen from the back stack, so Back from the user board does
        // not return here.
        finish()
    }
}
