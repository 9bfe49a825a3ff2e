package com.example.okoamkenya.ui.admin.applications

import com.example.okoamkenya.model.loans.VerificationStatus

/**
 * One view of a document from either source. signedUrl is always null for application documents.
 */
data class MergedDocumentRecord(
    val type: String,
    val fileName: String,
    val fileUrl: String,
    val signedUrl: String?,
    val uploadedAt: String,
    val fileSize: Long,
    val mimeType: String,
    val verificationStatus: VerificationStatus,
    val verificationNotes: String? = null,
    val verifiedAt: String? = null,
    val verifiedBy: String? = null,
    val source: DocumentSource,
    val sourceLabel: String
)
