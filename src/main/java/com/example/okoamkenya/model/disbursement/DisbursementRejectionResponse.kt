package com.example.okoamkenya.model.disbursement

// Response: Disbursement Rejection
data class DisbursementRejectionResponse(
    val success: Boolean,
    val message: String,
    val application: ApplicationResponse
)
