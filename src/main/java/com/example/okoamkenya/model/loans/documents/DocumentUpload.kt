/*
 * Holds one document file chosen for upload, with its local or remote location, progress and
 * validation outcome.
 */
package com.example.okoamkenya.model.loans.documents

import android.net.Uri
import java.util.UUID

const val MAX_LOG_PHOTOS_LIMIT = 3

/**
 * Default id and capturedAt are evaluated at each construction; copy() keeps the existing values.
 */
data class DocumentUpload(
    val id: String = UUID.randomUUID().toString(),
    val type: DocumentType,
    val side: DocumentSide = DocumentSide.SINGLE,
    val fileName: String,
    val localUri: Uri? = null,
    val fileUrl: String? = null,
    val fileSize: Long,
    val mimeType: String,
    val uploadStatus: UploadStatus = UploadStatus.PENDING,
    val uploadProgress: Int = 0,
    val validationResult: DocumentValidationResult? = null,
    val capturedAt: Long = System.currentTimeMillis()
)
