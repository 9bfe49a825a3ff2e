/*
 * Serializable response that carries the application's ID, number and current status beside the
 * same readiness fields ReviewReadiness holds, flattened rather than nested.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReadinessResponse(
    val success: Boolean,
    val applicationId: String,
    val applicationNumber: String,
    val currentStatus: String,

    // Top-level readiness fields
    val readyForReview: Boolean,
    val completionPercentage: Int,
    val checklist: VerificationChecklist,
    val issues: List<String>,
    val canApprove: Boolean,
    val canReject: Boolean
)
