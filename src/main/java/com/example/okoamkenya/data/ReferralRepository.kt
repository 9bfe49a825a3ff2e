/*
 * Declares suspend calls for the referral and agent programme. They cover checking a referral code
 * and creating a referral from it, and reading the current user's referrals, commissions and agent
 * profile. They also cover managing agents by id (verify, change rate, suspend, deactivate,
 * reactivate), creating or promoting agents, and paying commissions. Each call returns a Result,
 * so failure reaches the caller as a value.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.model.auth.ProfileResponse
import com.example.okoamkenya.model.referrals.AgentDashboard
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.model.referrals.AgentReviewRequest
import com.example.okoamkenya.model.referrals.AgentStatus
import com.example.okoamkenya.model.referrals.Commission
import com.example.okoamkenya.model.referrals.CommissionStatus
import com.example.okoamkenya.model.referrals.CommissionSummary
import com.example.okoamkenya.model.referrals.CreateAgentRequest
import com.example.okoamkenya.model.referrals.CreatedAgent
import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.model.referrals.ReferralStatus
import com.example.okoamkenya.model.referrals.UpdateAgentProfileRequest
import com.example.okoamkenya.model.referrals.ValidatedAgent
import com.example.okoamkenya.network.AgentWithUser
import com.example.okoamkenya.network.PromoteToAgentRequest
import com.example.okoamkenya.network.UnpaidCommissionsResponse

import unnamed.LoanApplication

/**
 * Default arguments declared here bind every implementation, since overriding functions may not
 * redeclare them, so callers may omit the nullable filters.
 */
interface ReferralRepository {
    // Validate code
    suspend fun validateReferralCode(code: String): Result<ValidatedAgent>

    // Create referral
    suspend fun createReferral(referralCode: String, metadata: Map<String, Any>): Result<Unit>

    // Getters
    suspend fun getMyReferrals(status: ReferralStatus? = null): Result<List<Referral>>

    suspend fun getMyCommissions(status: CommissionStatus? = null): Result<List<Commission>>

    suspend fun getCommissionSummary(): Result<CommissionSummary>

    // Agent Profile
    suspend fun getAgentProfile(): Result<AgentProfile>

    suspend fun getAgentDashboard(): Result<AgentDashboard>

    // Agent Loan Management
    suspend fun getReferralLoans(userId: String): Result<List<LoanApplication>>

    suspend fun reviewLoanApplication(applicationId: String, review: AgentReviewRequest): Result<LoanApplication>

    // Agent Management
    suspend fun getAllAgents(status: AgentStatus? = null): Result<List<AgentWithUser>>

    suspend fun getAgentProfileById(agentId: String): Result<AgentProfile>

    /**
     * Unlike getAgentProfileById, which returns an AgentProfile, this returns the auth-layer
     * ProfileResponse for the same agent id.
     */
    suspend fun getAgentProfileUserById(agentId: String): Result<ProfileResponse>

    suspend fun updateAgentProfile(request: UpdateAgentProfileRequest): Result<AgentProfile>

    suspend fun verifyAgent(agentId: String): Result<AgentProfile>

    suspend fun updateAgentCommissionRate(agentId: String, newRate: Double): Result<AgentProfile>

    suspend fun suspendAgent(agentId: String, reason: String): Result<AgentProfile>

    /**
     * Returns Result<Unit>, unlike verify, rate change, suspend and reactivate, which each return
     * the AgentProfile.
     */
    suspend fun deactivateAgent(agentId: String): Result<Unit>

    suspend fun reactivateAgent(agentId: String): Result<AgentProfile>

    // Agent Creation
    suspend fun createAgent(request: CreateAgentRequest): Result<CreatedAgent>

    // Admin Functions
    suspend fun promoteUserToAgent(userId: String, request: PromoteToAgentRequest): Result<AgentProfile>

    // Commission Management
    suspend fun payCommission(
        commissionId: String,
        paymentReference: String,
        paymentMethod: String
    ): Result<Commission>

    /**
     * agentId defaults to null, so callers may request unpaid commissions without naming an agent.
     */
    suspend fun getUnpaidCommissions(agentId: String? = null): Result<UnpaidCommissionsResponse>
}
