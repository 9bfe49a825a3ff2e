/*
 * Immutable state for a password-reset form: the entered email and its error, loading, error or
 * success, expiry, masked email and resend countdown; the defaults give an empty, idle start.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

data class ForgotPasswordUiState(
    val email: String = "",
    val emailError: String? = null,
    val isLoading: Boolean = false,
    val errorState: ErrorState? = null,
    val isSuccess: Boolean = false,
    val expiresIn: Int = 0,
    val maskedEmail: String = "",
    val canResend: Boolean = true,
    val resendCountdown: Int = 0
)
