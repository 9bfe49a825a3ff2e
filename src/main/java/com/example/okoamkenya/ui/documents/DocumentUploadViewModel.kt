package com.example.okoamkenya.ui.documents

import android.net.Uri
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import com.example.okoamkenya.model.loans.documents.UploadStatus
import com.example.okoamkenya.model.loans.documents.UserDocumentRecord

internal fun UserDocumentRecord.toDocumentUpload(): DocumentUpload {
    // Throws if type names no DocumentType constant.
    val docType = DocumentType.valueOf(type)
    // uri keeps the stored URL, while fileUrl prefers signedUrl when present.
    return DocumentUpload(
        type = docType,
        fileName = fileName,
        uri = Uri.parse(fileUrl),
        fileUrl = signedUrl ?: fileUrl,
        sizeBytes = 0L,
        mimeType = "image/jpeg",
        status = UploadStatus.COMPLETED,
        progress = 100
    )
}
