package com.example.okoamkenya.model.disbursement

// Data: Disbursement (summary)
data class DisbursementInfo(
    val id: String,
    val disbursementNumber: String,
    val amount: Double,
    val status: String,
    val method: String,
    val errorMessage: String?,
    val retryCount: Int,
    val createdAt: String,
    val completedAt: String?,
    val recipientPhone: String?,
    val transactionRef: String?
)
