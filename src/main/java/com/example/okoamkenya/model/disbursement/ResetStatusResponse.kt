/*
 * Bundles a success flag and message with an ApplicationSummary and an ordered list of next-step
 * strings.
 */
package com.example.okoamkenya.model.disbursement

data class ResetStatusResponse(
    val success: Boolean,
    val message: String,
    val application: ApplicationSummary,
    val nextSteps: List<String>
)
