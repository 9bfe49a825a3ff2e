package com.example.okoamkenya.ui.profile

/**
 * isLoggedOut turns true once logout has finished; it stays true until onLogoutHandled clears it.
 */
data class LogoutUiState(
    val isLoggingOut: Boolean = false,
    val isLoggedOut: Boolean = false
)
