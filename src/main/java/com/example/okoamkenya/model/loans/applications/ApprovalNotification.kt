package com.example.okoamkenya.model.loans.applications

//// Approval notification object
data class ApprovalNotification(
    val applicationId: String,
    val applicationNumber: String,
    val approvedAmount: Double,
    val requestedAmount: Double,
    val durationMonths: Int,
    val displayDuration: String,
    val interestRate: String,
    val monthlyPayment: Double?,
    val totalAmountOwed: Double,
    val disbursedAmount: Double,
    val processingFee: Double,
    val totalInterest: Double,
    val consentToken: String,
    val expiresAt: String,
    val consentStatus: String,
    // Timeline info
    val isExpired: Boolean? = null,
    val daysSinceExpiry: Int? = null,
    val hoursRemaining: Int? = null,
    val canStillAccept: Boolean? = null,
    val urgency: String? = null,
    val isInGracePeriod: Boolean? = null,
    val isBeyondGracePeriod: Boolean? = null,
    val wasExtended: Boolean? = null,
    val extensionCount: Int? = null
)
