/*
 * Six serializable review check items, each defaulting to CheckItem(), so decoding fills any key
 * missing from the JSON with that default.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class VerificationChecklist(
    val documents: CheckItem = CheckItem(),
    val guarantor: CheckItem = CheckItem(),
    val idVerification: CheckItem = CheckItem(),
    val creditCheck: CheckItem = CheckItem(),
    val riskAssessment: CheckItem = CheckItem(),
    val agentReview: CheckItem = CheckItem()
)
