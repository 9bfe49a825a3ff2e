/*
 * Serializable response pairing a success flag with a returned URL string.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class SignedUrlResponse(
    val success: Boolean,
    val url: String
)
