package com.example.okoamkenya.model.payments

// Payment Models
data class Payment(
    val id: String,
    val paymentNumber: String,
    val loanId: String,
    val userId: String,
    val amount: Double,
    val principalAmount: Double,
    val interestAmount: Double,
    val penaltyAmount: Double,
    val method: String,
    val type: String,
    val status: String,
    val mpesaReceiptNumber: String?,
    val mpesaTransactionId: String?,
    val mpesaPhoneNumber: String?,
    val externalReference: String?,
    val errorMessage: String?,
    val processedAt: String?,
    val completedAt: String?,
    val createdAt: String
)
