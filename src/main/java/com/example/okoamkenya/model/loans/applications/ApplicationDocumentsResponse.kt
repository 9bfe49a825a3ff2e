package com.example.okoamkenya.model.loans.applications

/**
 * ApplicationDocumentsResponse
 *
 * Returns all documents associated with a specific application,
 * each with a signed URL.
 */
data class ApplicationDocumentsResponse(
    val success: Boolean,
    val applicationId: String,
    val documents: List<DocumentWithSignedUrl>,
    val total: Int
)
