/*
 * One immutable snapshot of the agent dashboard screen: loading and refresh flags, error text, the
 * fetched profile, metrics and referrals, a session-expired signal and the display name.
 */
package com.example.okoamkenya.ui.agent

import com.example.okoamkenya.model.referrals.AgentMetrics
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.model.referrals.Referral

data class AgentDashboardUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val profile: AgentProfile? = null,
    val metrics: AgentMetrics? = null,
    val recentReferrals: List<Referral> = emptyList(),
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
