/*
 * Wraps a success flag around exactly one required GuarantorConsentStatus.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class GuarantorConsentStatusResponse(
    val success: Boolean,
    val guarantor: GuarantorConsentStatus
)
