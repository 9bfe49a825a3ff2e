/*
 * Carries a review decision string with an optional approved amount, notes and rejection reason;
 * both skip flags default to false and overrideReason defaults to null.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class EnhancedReviewApplicationRequest(
    val decision: String,
    val approvedAmount: Double? = null,
    val reviewNotes: String? = null,
    val rejectionReason: String? = null,
    val skipDocumentVerification: Boolean = false,
    val skipGuarantorVerification: Boolean = false,
    val overrideReason: String? = null
)
