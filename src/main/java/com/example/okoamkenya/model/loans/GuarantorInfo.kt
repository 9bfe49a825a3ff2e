package com.example.okoamkenya.model.loans

/**
 * Data class for guarantor information
 */
data class GuarantorInfo(
    val name: String,
    val phone: String,
    val nationalId: String,
    val relationship: String,
    val address: String,
    val email: String? = null,
    val employer: String? = null,
    val monthlyIncome: Double? = null,
    val idDocumentUrl: String? = null,
    val verificationStatus: VerificationStatus = VerificationStatus.PENDING,
    val verificationNotes: String? = null,
    val verifiedAt: String? = null,
    val consentGiven: Boolean = false,
    val consentDate: String? = null
)
