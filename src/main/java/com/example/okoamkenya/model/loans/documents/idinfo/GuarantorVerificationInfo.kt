package com.example.okoamkenya.model.loans.documents.idinfo

/**
 * The guarantor details from the application that a guarantor ID is checked against.
 */
data class GuarantorVerificationInfo(
    val name: String?,
    val nationalId: String?,
    val phone: String?,
    val relationship: String?
)
