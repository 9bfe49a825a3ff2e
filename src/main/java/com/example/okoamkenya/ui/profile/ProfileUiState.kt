/*
 * Immutable snapshot of the profile screen; the defaults describe an idle screen with no user, no
 * error and no expired session.
 */
package com.example.okoamkenya.ui.profile

import com.example.okoamkenya.model.auth.User

data class ProfileUiState(
    val user: User? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isRefreshing: Boolean = false,
    val profileCompletionPercentage: Int = 0,
    val sessionExpired: Boolean = false
)
