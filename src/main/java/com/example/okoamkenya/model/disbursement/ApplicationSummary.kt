package com.example.okoamkenya.model.disbursement

// Data: Application (summary)
data class ApplicationSummary(
    val id: String,
    val applicationNumber: String,
    val status: String
)
