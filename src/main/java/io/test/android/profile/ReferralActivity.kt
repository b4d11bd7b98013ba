/*
 * Shows the user's referral summary and lets them share their invitation link. On creation it sets
 * up the toolbar and drawer, subscribes to the view model's response and error LiveData, and only
 * then starts the fetch. The observers hide the progress bar and either fill the content fields or
 * show an error message. Analytics events tagged with the user ID are logged each time the screen
 * starts and each time the link is shared.
 */
package io.test.android.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.api.response.ReferralsResponse
import io.test.android.data.Constants
import io.test.android.ui.helper.Navigation
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

class ReferralActivity : AppCompatActivity() {
    private val viewModel by viewModel<ReferralViewModel>()
    private val firebaseAnalytics by inject<FirebaseAnalytics>()
    private val userPreferences by inject<UserPreferences>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_referrals)

        // Observers are attached before the request starts, so whichever LiveData the view model
        // sets is delivered to this activity.
        initializeNavigationBar()
        observeData()
        fetchData()
    }

    override fun onStart() {
        super.onStart()

        // This runs in onStart rather than onCreate, so the access event is logged every time the
        // activity becomes visible again, not once per creation.
        val bundle = Bundle().apply { putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString()) }

        firebaseAnalytics.logEvent(Constants.EVENT_REFERRAL_PAGE_ACCESSED, bundle)
    }

    private fun observeData() {
        viewModel.response.observe(this, Observer { response ->
            val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
            progressBar.visibility = View.GONE

            val contentLayout = findViewById<LinearLayout>(R.id.content_layout)
            contentLayout.visibility = View.VISIBLE

            // Formatting uses the device's default locale, so separators in the bonus and earnings
            // text follow the user's settings.
            findViewById<TextView>(R.id.txt_bonus).text = String.format(
                Locale.getDefault(),
                getString(R.string.format_referral_bonus),
                response.bonus
            )

            // The link shown here is the text that shareLink later reads back and sends.
            findViewById<TextView>(R.id.txt_personal_url).text =
                response.invitation_link

            findViewById<TextView>(R.id.txt_earnings).text = String.format(
                Locale.getDefault(),
                getString(R.string.format_euro_price),
                response.money_earned
            )

            findViewById<TextView>(R.id.txt_invites).text = response.testers_signed_up.toString()

            findViewById<TextView>(R.id.txt_requirements).text = response.testers_met_condition.toString()
        })

        // On failure only the progress bar and error text change, and a null or empty message
        // falls back to the generic request-issue string.
        viewModel.error.observe(this, Observer { error ->
            val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
            progressBar.visibility = View.GONE

            val errorText = findViewById<TextView>(R.id.error_text)
            errorText.text = if (error.isNullOrEmpty()) {
                errorText.resources.getString(R.string.general_request_issue)
            } else {
                error
            }
            errorText.visibility = View.VISIBLE
        })
    }

    private fun fetchData() {
        viewModel.getReferrals()
    }

    private fun initializeNavigationBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.navigation_bar))
        supportActionBar?.title = getString(R.string.navigation_bar_title_referrals)
        Navigation.buildDrawer(this, findViewById<Toolbar>(R.id.navigation_bar), 4)
    }

    /**
     * Logs the share event before building the intent, so it is counted even if the user cancels
     * the chooser.
     */
    fun shareLink(view: View) {
        val bundle = Bundle().apply { putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString()) }

        firebaseAnalytics.logEvent(Constants.EVENT_REFERRAL_LINK_SHARED, bundle);

        // The link is taken from the text view rather than from the view model, so it shares
        // whatever text that view currently shows.
        val personalUrlText = findViewById<TextView>(R.id.txt_personal_url)
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, personalUrlText.text.toString())
            type = "text/plain"
        }

        // Wrapping the send intent in a chooser makes the system ask for a target app, titled with
        // the referrals screen title.
        startActivity(
            Intent.createChooser(
                sendIntent,
                getString(R.string.navigation_bar_title_referrals)
            )
        )
    }
}
