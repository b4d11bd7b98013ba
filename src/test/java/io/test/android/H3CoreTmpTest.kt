package io.test.android

import io.test.android.api.RetrofitFactory
import io.test.android.api.Server
import io.test.android.api.request.LoginRequest
import io.test.android.data.repository.*
import io.test.android.invitations.viewmodel.*
import io.test.android.login.LoginViewModel
import io.test.android.login.ScanQRCodeViewModel
import io.test.android.confirmations.BugFixConfirmationsViewModel
import io.test.android.profile.ReferralViewModel
import io.test.android.signup.SignUpViewModel
import io.test.android.reproductions.BugReproductionsViewModel
import com.pusher.client.PusherOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class H3CoreTmpTest : ServerTest() {
    @Test
    fun core() {
        val prefs = UserPreferences(context = app)
        assertEquals(false, prefs.isLoggedIn)
        logIn()
        assertEquals("token-anna", prefs.apiToken)
        assertEquals("token-anna", prefs.getApiToken())
        assertEquals(1, prefs.userID)
        assertEquals(1, prefs.getUserID())
        assertTrue(prefs.isLoggedIn())
        assertEquals("Anna Tester", prefs.getDisplayName())
        assertEquals(server.url() + "/tester/v1/", Server.url("https://api.tester-service.example/tester/v1/"))
        assertEquals("ws://127.0.0.1:${server.port() + 1}/app/K?client=java-client&protocol=5&version=2.2.1",
            Server.pusher(PusherOptions().setCluster("eu")).buildUrl("K"))
        val koin = GlobalContext.get()
        listOf(LoginRepository::class, ScanQRCodeRepository::class, BugFixConfirmationsRepository::class, BugReproductionsRepository::class,
            ReferralsRepository::class, SignUpRepository::class, TesterInvitationsRepository::class, InvitationDetailsRepository::class,
            ChatRoomRepository::class, BugListRepository::class, BugReportRepository::class, TestSessionsRepository::class,
            LoginViewModel::class, ScanQRCodeViewModel::class, BugFixConfirmationsViewModel::class, BugReproductionsViewModel::class,
            ReferralViewModel::class, SignUpViewModel::class, TesterInvitationsViewModel::class, InvitationDetailsViewModel::class,
            ChatRoomViewModel::class, BugListViewModel::class, BugReportViewModel::class, TestSessionsViewModel::class
        ).forEach { koin.get<Any>(it, null, null) }
        val api = RetrofitFactory.create(prefs.apiToken)
        val bad = runBlocking { RetrofitFactory.create(null).login(LoginRequest("anna@example.com", "nope")) }
        println("bad login: ${bad.code()} ${bad.errorBody()?.string()}")
        val ok = runBlocking { RetrofitFactory.create(null).login(LoginRequest("anna@example.com", "secret1")) }
        println("login: ${ok.code()} user=${ok.body()?.user?.displayName} ${ok.body()?.user?.apiToken}")
        val confs = runBlocking { api.availableBugFixConfirmations() }
        println("confirmations: ${confs.code()} " + confs.body()?.confirmations?.map { "${it.id} ${it.bug?.expectedResult} ${it.runningExecution?.deviceRequirement?.deviceSelectOptions()?.map { d -> d.deviceName + "/" + d.toJson() }}" })
        assertEquals(getSeverityIcon("High"), Pair("high", "#F56B23"))
    }
}
