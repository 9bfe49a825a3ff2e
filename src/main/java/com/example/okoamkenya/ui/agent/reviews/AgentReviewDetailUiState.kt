/*
 * Holds the screen state for reviewing one loan application with its referral: loading and
 * submitting flags, the loaded records, the review form inputs and the outcome flags.
 */
package com.example.okoamkenya.ui.agent.reviews

import com.example.okoamkenya.model.referrals.Referral
import unnamed.LoanApplication

/**
 * The defaults describe a screen that is still loading, with no records, no decision and an empty
 * form.
 */
data class AgentReviewDetailUiState(
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val application: LoanApplication? = null,
    val referral: Referral? = null,

    // Review form state
    val decision: ReviewDecision? = null,
    val reviewNotes: String = "",
    val riskScore: String = "",
    val riskCategory: String = "",
    val recommendations: List<String> = emptyList(),
    val newRecommendation: String = "",

    val errorMessage: String? = null,
    val reviewSubmitted: Boolean = false,
    val sessionExpired: Boolean = false,
    val userFirstName: String = ""
)
