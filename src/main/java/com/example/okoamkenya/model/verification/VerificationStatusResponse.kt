/*
 * Decoded verification status with phone and email flags, where phoneNumber may be null.
 */
package com.example.okoamkenya.model.verification

import kotlinx.serialization.Serializable

@Serializable
data class VerificationStatusResponse(
    val success: Boolean,
    val phoneNumber: String?,
    val phoneVerified: Boolean,
    val emailVerified: Boolean
)
