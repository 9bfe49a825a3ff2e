/*
 * Immutable screen state for an agent's referral list, holding the full list beside a filtered
 * copy, the selected status filter, search text, and error or session-expiry flags.
 */
package com.example.okoamkenya.ui.agent.referrals

import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.model.referrals.ReferralStatus

/**
 * isLoading defaults to true, so a new state shows loading before any referrals arrive.
 */
data class AgentReferralsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val referrals: List<Referral> = emptyList(),
    val filteredReferrals: List<Referral> = emptyList(),
    val selectedFilter: ReferralStatus? = null,
    val searchQuery: String = "",
    val error: String? = null,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
