/*
 * Request body sending an email and its OTP code to be checked.
 */
package com.example.okoamkenya.model.verification

import kotlinx.serialization.Serializable

@Serializable
data class VerifyOtpRequest(
    val email: String,
    val code: String
)
