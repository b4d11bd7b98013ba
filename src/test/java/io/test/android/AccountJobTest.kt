/*
 * Robolectric tests of the account screens against the test server. They cover sign-up with its
 * validation and stored tester, the dashboard's section handlers and logout, the section drawer,
 * and the referral screen's figures, sharing and error text. Each test calls the activities'
 * public handlers, then checks views, toasts, the server's stored state and the next started
 * intent through shared helpers such as waitUntil and nextActivity.
 */
package io.test.android

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.test.android.confirmations.BugFixConfirmationsActivity
import io.test.android.invitations.TesterInvitationsActivity
import io.test.android.login.LoginActivity
import io.test.android.login.UserBoardActivity
import io.test.android.profile.ReferralActivity
import io.test.android.reproductions.ReproductionsActivity
import io.test.android.signup.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class AccountJobTest : ServerTest() {

    /**
     * Fires the one ClickableSpan covering the first occurrence of part; single() fails the test
     * if no span or several spans overlap that range.
     */
    private fun clickLink(view: TextView, part: String) {
        val text = view.text as Spanned
        val start = text.toString().indexOf(part)
        text.getSpans(start, start + part.length, ClickableSpan::class.java).single().onClick(view)
    }

    @Test
    fun signUpShowsTheConfirmationAndTheServerKeepsTheTester() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The sign-up handler starts SignUpActivity, and the test builds that activity from the
        // captured intent.
        login.signUp(login.findViewById(R.id.loginButton))
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, nextActivity(login)).setup().get()

        signUp.findViewById<EditText>(R.id.first_name).setText("Cleo")
        signUp.findViewById<EditText>(R.id.last_name).setText("New")
        signUp.findViewById<EditText>(R.id.email).setText("cleo@example.com")
        signUp.findViewById<TextView>(R.id.sign_up_button).performClick()
        // The first submit is made with the terms unchecked and must produce this toast.
        waitUntil("the terms error") { toast() == "Terms must be accepted" }

        signUp.findViewById<CheckBox>(R.id.check_terms).isChecked = true
        signUp.findViewById<TextView>(R.id.sign_up_button).performClick()
        waitUntil("the confirmation") { signUp.findViewById<TextView>(R.id.user_email).isShown }
        assertEquals("cleo@example.com", signUp.findViewById<TextView>(R.id.user_email).text.toString())
        // The server's stored testers confirm that the account was really created.
        assertTrue(server.state("testers").any { it["email"] == "cleo@example.com" })

        // Submitting the same e-mail again must give the duplicate error.
        signUp.findViewById<TextView>(R.id.sign_up_button).performClick()
        waitUntil("the taken e-mail error") { toast() == "Email has already been taken" }

        // Each link span must start an activity: the sign-up link an ACTION_VIEW intent, the terms
        // link one for the policies URL.
        clickLink(signUp.findViewById(R.id.confirm_sign_up), signUp.getString(R.string.link_testio_url))
        assertEquals(Intent.ACTION_VIEW, nextActivity(signUp)!!.action)
        clickLink(signUp.findViewById(R.id.check_terms), signUp.getString(R.string.link_terms))
        assertEquals("https://company.example/policies", nextActivity(signUp)!!.dataString)
    }

    @Test
    fun dashboardOpensEachSectionAndLogsOut() {
        logIn()
        val board = Robolectric.buildActivity(UserBoardActivity::class.java).setup().get()
        assertEquals("Anna Tester", board.findViewById<TextView>(R.id.username).text.toString())

        // Each pair maps a dashboard handler to the activity it must start.
        val sections = listOf(
            board::displayBugReproductions to ReproductionsActivity::class.java,
            board::displayBugFixConfirmations to BugFixConfirmationsActivity::class.java,
            board::displayReferrals to ReferralActivity::class.java,
            board::displayInvitations to TesterInvitationsActivity::class.java
        )
        for ((open, target) in sections) {
            open(board.findViewById(R.id.username))
            assertEquals(target.name, nextActivity(board)!!.component!!.className)
        }

        // Logout must clear the stored login, open the login screen and finish the dashboard.
        board.logout(board.findViewById(R.id.username))
        assertFalse(UserPreferences(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, nextActivity(board)!!.component!!.className)
        assertTrue(board.isFinishing)
    }

    @Test
    fun drawerMarksTheCurrentSectionAndOpensAnother() {
        logIn()
        val referrals = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        val toolbar = referrals.findViewById<Toolbar>(R.id.navigation_bar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it.contentDescription == "Menu" }.performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        // Referrals is the fourth drawer entry (id 4), so index 3 is checked.
        assertEquals(3, list.checkedItemPosition)

        // Index 2 is the invitations entry; when row 2 is not laid out, the list itself is passed
        // as the clicked view.
        list.performItemClick(list.getChildAt(2) ?: list, 2, 2)
        assertEquals(TesterInvitationsActivity::class.java.name, nextActivity(referrals)!!.component!!.className)
        assertTrue(referrals.isFinishing)
    }

    @Test
    fun referralsShowTheFiguresAndShareTheLink() {
        logIn()
        val referrals = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        // The URL text is empty until the referral request returns.
        waitUntil("the referral figures") { referrals.findViewById<TextView>(R.id.txt_personal_url).text.isNotEmpty() }
        // The expected link is built from the test server's own address.
        val link = server.url() + "/r/ANNA1"
        assertEquals(link, referrals.findViewById<TextView>(R.id.txt_personal_url).text.toString())
        assertEquals("Earn €5 for every tester you refer", referrals.findViewById<TextView>(R.id.txt_bonus).text.toString())
        assertEquals("€10", referrals.findViewById<TextView>(R.id.txt_earnings).text.toString())
        assertEquals("3", referrals.findViewById<TextView>(R.id.txt_invites).text.toString())
        assertEquals("2", referrals.findViewById<TextView>(R.id.txt_requirements).text.toString())

        // Sharing must open a chooser whose wrapped intent carries the link as EXTRA_TEXT.
        referrals.shareLink(referrals.findViewById(R.id.txt_personal_url))
        val chooser = nextActivity(referrals)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun referralsErrorShowsInTheErrorText() {
        // With a revoked token the server refuses the referral request, and its message must
        // appear in error_text.
        logIn(token = "revoked")
        val referrals = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        val error = referrals.findViewById<TextView>(R.id.error_text)
        waitUntil("the error text") { error.isShown }
        assertEquals("Invalid API token", error.text.toString())
    }
}
