package com.example.okoamkenya.ui.loans.notifications

import com.example.okoamkenya.ui.auth.login.ErrorState

/**
 * isLoading starts true, so the first successful auth check loads the pending consents.
 */
data class ConsentUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: ErrorState? = null,
    val isSessionExpired: Boolean = false,
    val userName: String = ""
)
