package com.example.okoamkenya.ui.auth.forgotpassword

/**
 * Defaults allow a resend right away, since canResend is true and resendCountdown is 0.
 * expiryCountdown starts at 600.
 */
data class VerifyResetCodeUiState(
    val email: String = "",
    val code: String = "",
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val isVerifying: Boolean = false,
    val error: ErrorState? = null,
    val isVerified: Boolean = false,
    val canResend: Boolean = true,
    val resendCountdown: Int = 0,
    val expiryCountdown: Int = 600
)
