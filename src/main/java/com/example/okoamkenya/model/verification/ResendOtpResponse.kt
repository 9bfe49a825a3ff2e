/*
 * Decoded reply to an OTP resend, carrying outcome, message, expiry and email.
 */
package com.example.okoamkenya.model.verification

import kotlinx.serialization.Serializable

@Serializable
data class ResendOtpResponse(
    val success: Boolean,
    val message: String,
    val expiresIn: Int,
    val email: String
)
