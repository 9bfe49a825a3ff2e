/*
 * Immutable snapshot of the admin agent list, holding the full list and a filtered list together
 * with the status filter, search text and summary totals.
 */
package com.example.okoamkenya.ui.admin.agents

import com.example.okoamkenya.model.referrals.AgentStatus
import com.example.okoamkenya.network.AgentWithUser

/**
 * Defaults start in the loading state, with empty lists, no selected status, a blank search and
 * zero totals.
 */
data class AdminAgentsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val agents: List<AgentWithUser> = emptyList(),
    val filteredAgents: List<AgentWithUser> = emptyList(),
    val selectedFilter: AgentStatus? = null,
    val searchQuery: String = "",
    val error: String? = null,
    val sessionExpired: Boolean = false,
    // Summary stats
    val totalAgents: Int = 0,
    val activeAgents: Int = 0,
    val pendingAgents: Int = 0,
    val totalCommissionsEarned: Double = 0.0,
    val userName: String = ""
)
