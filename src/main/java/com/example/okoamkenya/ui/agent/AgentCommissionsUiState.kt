package com.example.okoamkenya.ui.agent

import com.example.okoamkenya.model.referrals.Commission
import com.example.okoamkenya.model.referrals.CommissionStatus
import com.example.okoamkenya.model.referrals.CommissionSummary

// ─────────────────────── UI State ───────────────────────────────────────────────────────────────────────────

data class AgentCommissionsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val commissions: List<Commission> = emptyList(),
    val filteredCommissions: List<Commission> = emptyList(),
    val summary: CommissionSummary? = null,
    val selectedFilter: CommissionStatus? = null,
    val errorMessage: String? = null,
    val firstName: String = "",
    val sessionExpired: Boolean = false
)
