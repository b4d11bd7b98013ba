/*
 * Shows the signed-in user's dashboard, with the display name and avatar from preferences and
 * buttons that open other screens. The public methods that take a View match the signature of
 * layout click handlers. Before some navigations the loader swaps the button grid for a progress
 * bar, and onStart swaps it back when the user returns.
 */
package io.test.android.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.confirmations.BugFixConfirmationsActivity
import io.test.android.invitations.TesterInvitationsActivity
import io.test.android.profile.ReferralActivity
import io.test.android.reproductions.ReproductionsActivity
import org.koin.android.ext.android.inject

class UserBoardActivity : AppCompatActivity() {

    private val preferences: UserPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // set username and picture
        val username = preferences.getDisplayName()
        findViewById<TextView>(R.id.username).text = username

        val avatarUrl: String? = preferences.getAvatarUrl()
        val placeholder = getDrawable(R.drawable.picasso_placeholder_circle)

        // The avatar is loaded only when the placeholder drawable resolves; otherwise the image
        // view is left as inflated.
        if(placeholder != null) {
            Picasso.get().load(avatarUrl).placeholder(placeholder).into(findViewById<CircleImageView>(R.id.circular_profile_image))
        }
    }

    override fun onStart() {
        super.onStart()

        // Hide the loader when we return to this page.
        hideLoader()
    }

    private fun displayLoader() {
        this.findViewById<GridLayout>(R.id.dashboard_buttons).visibility = View.GONE
        this.findViewById<ProgressBar>(R.id.dashboard_loader).visibility = View.VISIBLE
    }

    private fun hideLoader() {
        this.findViewById<GridLayout>(R.id.dashboard_buttons).visibility = View.VISIBLE
        this.findViewById<ProgressBar>(R.id.dashboard_loader).visibility = View.GONE
    }

    /**
     * The loader is shown only for reproductions, confirmations and logout. Referrals and
     * invitations navigate without it, so for them onStart's hide has nothing to undo.
     */
    fun displayBugReproductions(view: View) {
        displayLoader()
        val intent = Intent(this, ReproductionsActivity::class.java).apply {
            // CLEAR_TOP reuses an instance of the target already in the task and closes the
            // activities above it, instead of stacking a new copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    fun displayBugFixConfirmations(view: View) {
        displayLoader()
        val intent = Intent(this, BugFixConfirmationsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    fun displayReferrals(view: View) {
        val intent = Intent(this, ReferralActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    fun displayInvitations(view: View) {
        val intent = Intent(this, TesterInvitationsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    fun logout(view: View) {
        displayLoader()
        // Preferences are cleared before LoginActivity starts. NEW_TASK with CLEAR_TASK empties
        // the back stack, so the dashboard and the screens below it cannot be returned to.
        preferences.clear()
        val intent = Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        finish()
    }
}
