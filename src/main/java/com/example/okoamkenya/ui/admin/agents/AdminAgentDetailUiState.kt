/*
 * Immutable snapshot of one agent's detail view, holding the profile, loading and action flags,
 * outcome messages and session expiry.
 */
package com.example.okoamkenya.ui.admin.agents

import com.example.okoamkenya.model.referrals.AgentProfile

/**
 * Defaults describe the first state: loading, with no profile, no error and no action underway.
 */
data class AdminAgentDetailUiState(
    val isLoading: Boolean = true,
    val isVerifying: Boolean = false,
    val profile: AgentProfile? = null,
    val errorMessage: String? = null,
    val verificationSuccess: Boolean = false,
    val sessionExpired: Boolean = false,
    val isActionInProgress: Boolean = false,
    val actionSuccess: Boolean = false,
    val successMessage: String? = null,
    val userFirstName: String = ""
)
