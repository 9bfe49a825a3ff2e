/*
 * Carries a review decision; approvedAmount, reviewNotes and rejectionReason are optional and
 * default to null.
 */
package com.example.okoamkenya.model.loans.applications

data class ReviewApplicationRequest(
    val decision: String,
    val approvedAmount: Double? = null,
    val reviewNotes: String? = null,
    val rejectionReason: String? = null
)
