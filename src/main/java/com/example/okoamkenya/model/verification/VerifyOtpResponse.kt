/*
 * Decoded result of an OTP check, with outcome, message and email verification flag.
 */
package com.example.okoamkenya.model.verification

import kotlinx.serialization.Serializable

@Serializable
data class VerifyOtpResponse(
    val success: Boolean,
    val message: String,
    val emailVerified: Boolean
)
