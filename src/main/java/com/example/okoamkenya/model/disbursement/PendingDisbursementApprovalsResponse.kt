/*
 * Wraps a success flag, the application list and a separately reported total.
 */
package com.example.okoamkenya.model.disbursement

data class PendingDisbursementApprovalsResponse(
    val success: Boolean,
    val applications: List<PendingDisbursementApplication>,
    val total: Int
)
