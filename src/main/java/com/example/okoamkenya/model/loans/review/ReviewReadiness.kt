/*
 * Serializable snapshot of loan-review readiness: checklist progress, open issues, and whether
 * approval or rejection is allowed.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReadiness(
    val readyForReview: Boolean,
    val completionPercentage: Int,
    val checklist: VerificationChecklist,
    val issues: List<String>,
    val canApprove: Boolean,
    val canReject: Boolean
)
