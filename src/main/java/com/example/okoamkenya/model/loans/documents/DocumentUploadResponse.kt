/*
 * Server reply to an upload: success flag, message and stored file details.
 */
package com.example.okoamkenya.model.loans.documents

data class DocumentUploadResponse(
    val success: Boolean,
    val message: String,
    val document: DocumentUploadResult
)
