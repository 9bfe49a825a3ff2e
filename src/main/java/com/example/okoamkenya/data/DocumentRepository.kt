/*
 * Declares how documents for a loan application are uploaded, located and removed, with every call
 * scoped to an applicationId and reporting its outcome through Result.
 */
package com.example.okoamkenya.data

import android.net.Uri

import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload

/**
 * Uploads report progress to the caller as integers through onProgress; later calls identify a
 * document by its key together with its applicationId.
 */
interface DocumentRepository {
    /**
     * Upload a document from URI
     */
    suspend fun uploadDocument(
        uri: Uri,
        applicationId: String,
        documentType: DocumentType,
        onProgress: (Int) -> Unit
    ): Result<DocumentUpload>

    /**
     * Get a URL for viewing a document
     */
    suspend fun getDocumentUrl(key: String, applicationId: String): Result<String>

    /**
     * Delete a document
     */
    suspend fun deleteDocument(key: String, applicationId: String): Result<Unit>
}
