package com.example.okoamkenya.model.loans.applications

/**
 * Only the loan fields, employmentStatus and the two consent flags lack defaults, so every caller
 * must pass them. All other fields default to null, and saveGuarantorForFuture to false. Nothing
 * here forces the consents to be true.
 */
data class ApplyForLoanRequest(
    // Loan Info
    val loanProductId: Int,
    val requestedAmount: Double,
    val durationMonths: Int,
    val purpose: String,

    // Guarantor Info
    val guarantorName: String? = null,
    val guarantorPhone: String? = null,
    val guarantorRelationship: String? = null,
    val guarantorNationalId: String? = null,
    val guarantorAddress: String? = null,

    // Employment/Business Info
    val employmentStatus: String,
    val employer: String? = null,
    val monthlyIncome: Double? = null,
    val businessName: String? = null,
    val businessType: String? = null,

    // Next of Kin
    val nextOfKinName: String? = null,
    val nextOfKinPhone: String? = null,
    val nextOfKinRelationship: String? = null,

    // Consents & Terms
    val consentToCredit: Boolean,
    val termsAccepted: Boolean,
    val additionalNotes: String? = null,

    // Repayment schedule
    val repaymentFrequency: String? = null,
    val userSelectedDurationValue: Int? = null,
    val totalDurationDays: Int? = null,

    // Location Info
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String? = null,

    // Saved Guarantor fields
    val savedGuarantorId: String? = null, // If using a previously saved guarantor
    val saveGuarantorForFuture: Boolean = false,
    val guarantorNickname: String? = null // Optional nickname if saving guarantor
)
