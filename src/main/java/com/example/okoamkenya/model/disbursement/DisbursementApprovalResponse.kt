/*
 * Response: Disbursement Approval, pairing a success flag and message with the application.
 */
package com.example.okoamkenya.model.disbursement

data class DisbursementApprovalResponse(
    val success: Boolean,
    val message: String,
    val application: ApplicationResponse
)
