/*
 * Pairs a match verdict, score and error messages with the extracted ID details.
 */
package com.example.okoamkenya.model.loans.documents.idinfo

data class IDVerificationResult(
    val isMatch: Boolean,
    val matchScore: Float,
    val errors: List<String>,
    val extractedIDInfo: ExtractedIDInfo
)
