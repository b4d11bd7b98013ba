/*
 * Drives a sign-up form. It reads the name, email and terms fields into a request and hands it to
 * the view model. It then waits for either LiveData to fire: a response swaps the form for a
 * confirmation panel, and an error shows a toast. While a request is pending, a progress bar
 * replaces the submit button, and both result paths restore them. Analytics events record when the
 * form is shown and when it is submitted.
 */
package io.test.android.signup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.api.request.SignUpRequest
import io.test.android.data.Constants
import io.test.android.makeLinks
import io.test.android.util.Util
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SignUpActivity : AppCompatActivity() {

    private val viewModel: SignUpViewModel by viewModel()
    private val firebaseAnalytics: FirebaseAnalytics by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // Pairs the terms link text in the checkbox label with a handler that opens the policies
        // page in an external browser through an ACTION_VIEW intent.
        findViewById<CheckBox>(R.id.check_terms).makeLinks(Pair(
            getString(R.string.link_terms),
            View.OnClickListener {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://company.example/policies")
                )
                startActivity(browserIntent)
            }
        ))

        // Same pattern for the confirmation text, which opens the portal page.
        findViewById<TextView>(R.id.confirm_sign_up).makeLinks(Pair(
            getString(R.string.link_testio_url),
            View.OnClickListener {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://portal.company.example")
                )
                startActivity(browserIntent)
            }
        ))

        observeData()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the browser opened by the links above, so
        // one visit can log this event more than once.
        firebaseAnalytics.logEvent(Constants.EVENT_SIGN_UP_FORM_ACCESSED, null)
    }

    private fun observeData() {
        // The Boolean value is ignored, so any emission counts as success; both observers stop
        // with the activity's lifecycle.
        viewModel.response.observe(this, Observer {
            displayConfirmation()
        })

        viewModel.error.observe(this, Observer {
            displayError(it)
        })
    }

    /**
     * Takes a View so it can serve as a click handler; the argument itself is unused.
     */
    fun signUp(view: View) {
        Util.hideKeyboard(this)

        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.sign_up_button).visibility = View.GONE

        // The fields are sent as typed, with no local check that they are empty or that terms is
        // ticked; the server's answer decides the outcome.
        val signUpRequest = SignUpRequest().apply {
            this.first_name = findViewById<EditText>(R.id.first_name).text.toString()
            this.last_name = findViewById<EditText>(R.id.last_name).text.toString()
            this.email = findViewById<EditText>(R.id.email).text.toString()
            this.terms = findViewById<CheckBox>(R.id.check_terms).isChecked
        }

        // Returns at once; the outcome arrives later through the observers set up in observeData.
        viewModel.signUp(signUpRequest)

        firebaseAnalytics.logEvent(Constants.EVENT_SIGN_UP_FORM_SUBMITTED, null)
    }

    private fun displayConfirmation() {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        findViewById<MaterialButton>(R.id.sign_up_button).visibility = View.VISIBLE

        // Hides the whole form so only the confirmation panel remains visible.
        findViewById<ScrollView>(R.id.sign_up_content).visibility = View.GONE
        findViewById<LinearLayout>(R.id.confirmation_content).visibility =
            View.VISIBLE

        // Reads the email from the now hidden field rather than from the request that was sent.
        findViewById<TextView>(R.id.user_email).text =
            findViewById<EditText>(R.id.email).text.toString()
    }

    private fun displayError(error: String?) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        findViewById<MaterialButton>(R.id.sign_up_button).visibility = View.VISIBLE

        // A null or empty message falls back to the generic text, for example when the error body
        // was missing or could not be parsed.
        Toast.makeText(
            this,
            if (error.isNullOrEmpty()) {
                resources.getString(R.string.general_request_issue)
            } else {
                error
            },
            Toast.LENGTH_LONG)
            .show()
    }
}
