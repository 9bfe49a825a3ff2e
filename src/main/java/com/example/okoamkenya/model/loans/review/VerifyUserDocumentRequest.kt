/*
 * Pairs a required status string with notes that default to null.
 */
package com.example.okoamkenya.model.loans.review

data class VerifyUserDocumentRequest(
    val status: String,
    val notes: String? = null
)
