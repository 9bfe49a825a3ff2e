package com.example.okoamkenya.model.disbursement

// Request: Approve Disbursement
data class ApproveDisbursementRequest(
    val notes: String? = null,
    val method: String = "MANUAL"
)
