/*
 * Wraps a single UserDocumentRecord with a success flag and message.
 */
package com.example.okoamkenya.model.loans.documents

data class UserDocumentResponse(
    val success: Boolean,
    val message: String,
    val document: UserDocumentRecord
)
