package com.example.okoamkenya.ui.auth.verification

/**
 * email and expiresIn come from the server's reply to a send or resend. Resend is locked while
 * resendSeconds counts down.
 */
data class EmailVerificationUiState(
    val otpCode: String = "",
    val otpError: String? = null,
    val error: String? = null,
    val email: String? = null,
    val expiresIn: Int = 0,
    val isSending: Boolean = false,
    val isVerifying: Boolean = false,
    val isVerified: Boolean = false,
    val isResending: Boolean = false,
    val canResend: Boolean = true,
    val resendSeconds: Int = 0
)
