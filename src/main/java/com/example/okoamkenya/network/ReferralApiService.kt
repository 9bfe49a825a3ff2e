/*
 * Declares the Retrofit endpoints for the referral programme. These cover checking and creating
 * referral codes, an agent's own dashboard, referrals and commissions, and admin control over
 * agents and commission payouts. Each method is a suspend function returning Response<T>, so
 * callers run it in a coroutine and check the status code and body themselves instead of catching
 * HTTP errors. Paths have no leading slash, so Retrofit resolves them relative to the configured
 * base URL. Every call except validateReferralCode takes the full Authorization header value as a
 * string and sends it unchanged.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.data.CreateReferralRequest
import com.example.okoamkenya.model.auth.MessageResponse
import com.example.okoamkenya.model.auth.ProfileResponse
import com.example.okoamkenya.model.loans.applications.LoanApplicationResponse
import com.example.okoamkenya.model.loans.applications.LoanApplicationsResponse
import com.example.okoamkenya.model.referrals.AgentDashboardResponse
import com.example.okoamkenya.model.referrals.AgentProfileResponse
import com.example.okoamkenya.model.referrals.AgentReviewRequest
import com.example.okoamkenya.model.referrals.CommissionSummaryResponse
import com.example.okoamkenya.model.referrals.CommissionsResponse
import com.example.okoamkenya.model.referrals.CreateAgentRequest
import com.example.okoamkenya.model.referrals.CreateAgentResponse
import com.example.okoamkenya.model.referrals.PayCommissionRequest
import com.example.okoamkenya.model.referrals.ReferralsResponse
import com.example.okoamkenya.model.referrals.UpdateAgentProfileRequest
import com.example.okoamkenya.model.referrals.ValidateReferralCodeRequest
import com.example.okoamkenya.model.referrals.ValidateReferralCodeResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation from these annotations; the interface itself holds no state.
 */
interface ReferralApiService {

    // ========================================================================
    // REFERRAL CODE ENDPOINTS
    // ========================================================================

    @POST("referrals/validate-code")
    suspend fun validateReferralCode(
        @Body request: ValidateReferralCodeRequest
    ): Response<ValidateReferralCodeResponse>

    /**
     * Unlike code validation, creating a referral needs the caller's Authorization token.
     */
    @POST("referrals/create")
    suspend fun createReferral(
        @Header("Authorization") token: String,
        @Body request: CreateReferralRequest
    ): Response<CreateReferralResponse>

    // ========================================================================
    // AGENT ENDPOINTS
    // ========================================================================

    @GET("referrals/dashboard")
    suspend fun getAgentDashboard(
        @Header("Authorization") token: String
    ): Response<AgentDashboardResponse>

    /**
     * Reads the profile of the agent identified by the token, not by an id.
     */
    @GET("referrals/my-profile")
    suspend fun getMyAgentProfile(
        @Header("Authorization") token: String
    ): Response<AgentProfileResponse>

    /**
     * Returns the updated profile, so callers can refresh their view without another GET.
     */
    @PUT("referrals/my-profile")
    suspend fun updateMyAgentProfile(
        @Header("Authorization") token: String,
        @Body request: UpdateAgentProfileRequest
    ): Response<AgentProfileResponse>

    /**
     * A null status drops the query parameter entirely, so the request asks for referrals of every
     * status.
     */
    @GET("referrals/my-referrals")
    suspend fun getMyReferrals(
        @Header("Authorization") token: String,
        @Query("status") status: String? = null
    ): Response<ReferralsResponse>

    /**
     * Same status filtering as getMyReferrals: a null status leaves the parameter out of the URL.
     */
    @GET("referrals/my-commissions")
    suspend fun getMyCommissions(
        @Header("Authorization") token: String,
        @Query("status") status: String? = null
    ): Response<CommissionsResponse>

    /**
     * Takes no filters; the summary is scoped only by the token.
     */
    @GET("referrals/commission-summary")
    suspend fun getCommissionSummary(
        @Header("Authorization") token: String
    ): Response<CommissionSummaryResponse>

    // Agent reviewing referral applications
    @PUT("referrals/applications/{applicationId}/review")
    suspend fun reviewLoanApplication(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String,
        @Body request: AgentReviewRequest
    ): Response<LoanApplicationResponse>

    /**
     * The userId is inserted into the path URL-encoded and selects which referred user's loan
     * applications are returned.
     */
    @GET("referrals/referrals/{userId}/loans")
    suspend fun getReferralLoans(
        @Header("Authorization") token: String,
        @Path("userId") userId: String
    ): Response<LoanApplicationsResponse>

    /**
     * The agentId is given explicitly here, unlike the my-* endpoints, which rely on the token.
     */
    @GET("referrals/agents/{agentId}/statistics")
    suspend fun getAgentStatistics(
        @Header("Authorization") token: String,
        @Path("agentId") agentId: String
    ): Response<AgentStatisticsResponse>

    // ========================================================================
    // ADMIN ENDPOINTS
    // ========================================================================

    @POST("referrals/agents")
    suspend fun createAgent(
        @Header("Authorization") token: String,
        @Body request: CreateAgentRequest
    ): Response<CreateAgentResponse>

    /**
     * A null status omits the filter, so the request lists agents of every status.
     */
    @GET("referrals/agents")
    suspend fun getAllAgents(
        @Header("Authorization") token: String,
        @Query("status") status: String? = null
    ): Response<AgentsResponse>

    /**
     * Same response type as getMyAgentProfile, but it selects the agent by path id.
     */
    @GET("referrals/agents/{agentId}")
    suspend fun getAgentProfile(
        @Header("Authorization") token: String,
        @Path("agentId") agentId: String
    ): Response<AgentProfileResponse>

    /**
     * Sends no body; the target agent comes only from the path.
     */
    @PUT("referrals/agents/{agentId}/verify")
    suspend fun verifyAgent(
        @Header("Authorization") token: String,
        @Path("agentId") agentId: String
    ): Response<AgentProfileResponse>

    /**
     * The map is serialized as a flat JSON object of string keys and values chosen by the caller.
     */
    @PUT("referrals/agents/{agentId}/suspend")
    suspend fun suspendAgent(
        @Header("Authorization") token: String,
        @Path("agentId") agentId: String,
        @Body request: Map<String, String>
    ): Response<AgentProfileResponse>

    /**
     * Sends no body, like verifyAgent, and returns the refreshed profile.
     */
    @PUT("referrals/agents/{agentId}/reactivate")
    suspend fun reactivateAgent(
        @Header("Authorization") token: String,
        @Path("agentId") agentId: String
    ): Response<AgentProfileResponse>

    /**
     * Returns only a MessageResponse, not a profile, so callers must refetch if they need the
     * agent's new state.
     */
    @PUT("referrals/agents/{agentId}/deactivate")
    suspend fun deactivateAgent(
        @Header("Authorization") token: String,
        @Path("agentId") agentId: String
    ): Response<MessageResponse>

    /**
     * The map is sent as a JSON object with numeric values, for example a single key mapped to
     * 2.5.
     */
    @PUT("referrals/agents/{agentId}/commission-rate")
    suspend fun updateCommissionRate(
        @Header("Authorization") token: String,
        @Path("agentId") agentId: String,
        @Body request: Map<String, Double>
    ): Response<AgentProfileResponse>

    /**
     * When agentId is null the query parameter is left out, so unpaid commissions for all agents
     * are requested.
     */
    @GET("referrals/admin/unpaid-commissions")
    suspend fun getUnpaidCommissions(
        @Header("Authorization") token: String,
        @Query("agentId") agentId: String? = null
    ): Response<UnpaidCommissionsResponse>



    /**
     * Commission identified by path id; payment details go in PayCommissionRequest.
     */
    @PUT("referrals/admin/commissions/{commissionId}/pay")
    suspend fun payCommission(
        @Header("Authorization") token: String,
        @Path("commissionId") commissionId: String,
        @Body request: PayCommissionRequest
    ): Response<CommissionResponse>

    /**
     * PromoteToAgentRequest fields left null may be omitted; the userId in the path picks the
     * user.
     */
    @PUT("referrals/agents/promote/{userId}")
    suspend fun promoteUserToAgent(
        @Header("Authorization") token: String,
        @Path("userId") userId: String,
        @Body request: PromoteToAgentRequest
    ): Response<AgentProfileResponse>

    /**
     * Returns a general ProfileResponse rather than an agent profile.
     */
    @GET("referrals/user/{userId}")
    suspend fun getAgentUserById(
        @Header("Authorization") token: String,
        @Path("userId") userId: String
    ): Response<ProfileResponse>
}
