/*
 * Bundles a reapproval call's success flag, message, results and application summary.
 */
package com.example.okoamkenya.model.disbursement

data class ReapprovalResponse(
    val success: Boolean,
    val message: String,
    val results: ReapprovalResults,
    val application: ApplicationSummary
)
