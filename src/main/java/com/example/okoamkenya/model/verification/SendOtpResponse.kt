/*
 * Decoded reply to a first OTP send, with the same fields as the resend reply.
 */
package com.example.okoamkenya.model.verification

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpResponse(
    val success: Boolean,
    val message: String,
    val expiresIn: Int,
    val email: String
)
