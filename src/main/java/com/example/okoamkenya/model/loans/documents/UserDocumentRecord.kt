/*
 * Carries one user document's file details, verification state and timestamps as plain immutable
 * values.
 */
package com.example.okoamkenya.model.loans.documents

data class UserDocumentRecord(
    val id: String,
    val userId: String,
    val type: String,
    val fileName: String,
    val fileUrl: String,
    val signedUrl: String?,
    val fileSize: Long,
    val mimeType: String,
    val verificationStatus: String,
    val verificationNotes: String?,
    val verifiedBy: String?,
    val verifiedAt: String?,
    val uploadedAt: String,
    val updatedAt: String
)
