/*
 * Holds one guarantor's consent state: identity, both consent flags and verificationStatus must be
 * present, while consentDate and consentRequestedAt may be null.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class GuarantorConsentStatus(
    val name: String,
    val phone: String,
    val relationship: String,
    val consentGiven: Boolean,
    val consentDate: String? = null,
    val verificationStatus: String,
    val consentRequestedAt: String? = null,
    val consentPending: Boolean
)
