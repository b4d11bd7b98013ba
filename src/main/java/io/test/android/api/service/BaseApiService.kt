/*
 * Declares a Retrofit interface of suspend HTTP calls to the tester/v1 endpoints: sign-in and
 * sign-up, referrals, invitations, chat messages, bug lists and reports, bug reproductions, fix
 * confirmations and test sessions. Retrofit generates the implementation, and the relative paths
 * resolve against the base URL the Retrofit instance is built with. Each call returns a Response
 * wrapper, so a non-2xx status comes back as a value rather than an exception, and callers must
 * check it themselves. Query parameters passed as null are left out of the URL.
 */
package io.test.android.api.service

import io.test.android.api.request.ChatMessageRequest
import io.test.android.api.request.LoginRequest
import io.test.android.api.request.SignUpRequest
import io.test.android.api.request.TestSessionRequest
import io.test.android.api.response.BugFixConfirmationsResponse
import io.test.android.api.response.BugListResponse
import io.test.android.api.response.BugReportResponse
import io.test.android.api.response.BugReproductionsResponse
import io.test.android.api.response.ChatMessageListResponse
import io.test.android.api.response.ChatMessageResponse
import io.test.android.api.response.FilterOptionsResponse
import io.test.android.api.response.InvitationAccessResponse
import io.test.android.api.response.InvitationDetailsResponse
import io.test.android.api.response.LoginResponse
import io.test.android.api.response.ReferralsResponse
import io.test.android.api.response.TestSessionListResponse
import io.test.android.api.response.TestSessionResponse
import io.test.android.api.response.TesterInvitationsResponse
import io.test.android.data.model.Option
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BaseApiService {
    @POST("tester/v1/auth")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("tester/v1/testers/signup")
    suspend fun signUp(@Body body: SignUpRequest): Response<Unit>

    @GET("tester/v1/referrals")
    suspend fun referrals(): Response<ReferralsResponse>

    /**
     * When code is null the code parameter is omitted, and a successful reply has the same
     * LoginResponse shape as login.
     */
    @GET("tester/v1/qr/auth")
    suspend fun qrAuth(@Query("code") code: String?): Response<LoginResponse>

    @GET("tester/v1/tester_invitations/accepted")
    suspend fun testerInvitations(): Response<TesterInvitationsResponse>

    @GET("tester/v1/tester_invitations/{id}")
    suspend fun invitationDetails(@Path("id") id: Int): Response<InvitationDetailsResponse>

    @POST("tester/v1/tester_invitations/{id}/unlock_access_data")
    suspend fun unlockInvitation(@Path("id") invitationId: Int): Response<InvitationAccessResponse>

    /**
     * Kotlin defaults such as limit = 15 apply only when the caller leaves the argument out; an
     * explicit null drops limit from the query, and a null beforeId sends no before_id.
     */
    @GET("tester/v1/test_cycles/{test_cycle_id}/chat_messages")
    suspend fun getChatMessages(
            @Path("test_cycle_id") testCycleId: Int,
            @Query("limit") limit: Int? = 15,
            @Query("before_id") beforeId: Int?
    ): Response<ChatMessageListResponse>

    @POST("tester/v1/test_cycles/{test_cycle_id}/chat_messages")
    suspend fun sendChatMessage(
            @Path("test_cycle_id") id: Int,
            @Body request: ChatMessageRequest
    ): Response<ChatMessageResponse>

    @GET("tester/v1/bug_reproduction_invitations/needing_reproduction")
    suspend fun invitationsNeedingReproduction(
            @Query("page") page: Int = 1,
            @Query("per_page") perPage: Int = 20
    ): Response<BugReproductionsResponse>

    /**
     * This endpoint pages with "limit", while invitationsNeedingReproduction uses "per_page"; both
     * default to 20.
     */
    @GET("tester/v1/bug_fix_confirmations/available")
    suspend fun availableBugFixConfirmations(
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = 20
    ): Response<BugFixConfirmationsResponse>

    /**
     * Each list element becomes its own repeated bracketed key, so featureIds ["3", "7"] sends
     * filter[feature_ids][]=3&filter[feature_ids][]=7. The Kotlin parameter named limit is sent as
     * per_page, defaulting to 25.
     */
    @GET("tester/v1/test_cycles/{test_cycle_id}/bugs")
    suspend fun getTestCycleBugs(
            @Path("test_cycle_id") id: Int,
            @Query("page") page: Int = 1,
            @Query("per_page") limit: Int = 25,
            @Query("filter[feature_ids][]") featureIds: List<String>?,
            @Query("filter[severities][]") severities: List<String>?,
            @Query("filter[submitter]") submitter: String?,
            @Query("order") order: String?,
            @Query("query") query: String?
    ): Response<BugListResponse>

    @GET("tester/v1/test_cycles/{test_cycle_id}/bugs/filters")
    suspend fun getFilterOptions(
            @Path("test_cycle_id") id: Int
    ): Response<FilterOptionsResponse>

    @GET("tester/v1/bugs/{bug_id}")
    suspend fun getBugReport(
            @Path("bug_id") id: Int
    ): Response<BugReportResponse>

    /**
     * The body is decoded as a bare JSON array of Option rather than a wrapper response object.
     */
    @GET("tester/v1/test_sessions/lengths")
    suspend fun getTestSessionLengths(): Response<List<Option>>

    @GET("tester/v1/test_sessions/active")
    suspend fun getActiveTestSession(): Response<TestSessionResponse>

    @GET("tester/v1/test_sessions")
    suspend fun getTestSessions(): Response<TestSessionListResponse>

    /**
     * The same TestSessionRequest body type is posted to create, finish and extend a session.
     */
    @POST("tester/v1/test_sessions")
    suspend fun createTestSession(@Body testSessionRequest: TestSessionRequest): Response<TestSessionResponse>

    /**
     * With Response<Unit> any body is ignored, so success can only be read from the status code.
     */
    @PUT("tester/v1/bug_reproduction_invitations/{invitationId}/decline")
    suspend fun declineReproduction(@Path("invitationId") invitationId: Int): Response<Unit>

    @POST("tester/v1/test_sessions/finish")
    suspend fun endTestSession(@Body testSessionRequest: TestSessionRequest): Response<TestSessionResponse>

    @POST("tester/v1/test_sessions/extend")
    suspend fun extendTestSession(@Body testSessionRequest: TestSessionRequest): Response<TestSessionResponse>
}
