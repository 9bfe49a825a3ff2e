/*
 * Immutable state for an admin screen that creates an agent: progress, error, success message,
 * referral code and session expiry.
 */
package com.example.okoamkenya.ui.admin.agents

data class AdminCreateAgentUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val successMessage: String? = null,
    val referralCode: String? = null,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
