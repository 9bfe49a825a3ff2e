/*
 * Serializable body naming, by ID alone, the application for a consent request.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class SendConsentRequestDto(
    val applicationId: String
)
