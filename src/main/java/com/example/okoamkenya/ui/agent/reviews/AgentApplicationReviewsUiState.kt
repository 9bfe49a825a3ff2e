/*
 * Holds one immutable snapshot of the agent application review screen: load and refresh flags,
 * referrals with their applications, pending referral–application pairs with a count, and error,
 * session and user fields.
 */
package com.example.okoamkenya.ui.agent.reviews

import com.example.okoamkenya.model.referrals.Referral
import kotlin.collections.emptyList
import unnamed.LoanApplication

/**
 * The defaults describe the first state before any data arrives: loading is true, the lists are
 * empty, the count is zero and there is no error. pendingCount is stored apart from
 * pendingApplications, so nothing here keeps the two equal.
 */
data class AgentApplicationReviewsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val referrals: List<ReferralWithApplications> = emptyList(),
    val pendingApplications: List<Pair<Referral, LoanApplication>> = emptyList(),
    val pendingCount: Int = 0,
    val errorMessage: String? = null,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
