package com.example.okoamkenya.model.disbursement

// Response: Application Approval
data class ApplicationResponse(
    val id: String,
    val applicationNumber: String,
    val disbursementStatus: String,
    val approvedBy: String?,
    val approvedAt: String?
)
