package com.example.okoamkenya.ui.profile

/**
 * error holds a failure from the server, such as a wrong current password; the *Error fields hold
 * the form checks. sessionExpired stays true until onSessionExpiredHandled clears it.
 */
data class ChangePasswordUiState(
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val currentPasswordError: String? = null,
    val newPasswordError: String? = null,
    val confirmPasswordError: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val sessionExpired: Boolean = false
)
