/*
 * Declares suspend calls for a user's documents: listing the caller's own or another user's by id,
 * uploading a file from a Uri with integer progress callbacks, and deleting by document type.
 */
package com.example.okoamkenya.data

import android.net.Uri

import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import com.example.okoamkenya.model.loans.documents.UserDocumentsResponse

interface UserDocumentRepository {
    suspend fun getMyDocuments(): Result<List<UserDocumentRecord>>

    suspend fun getUserDocumentsByUserId(userId: String): Result<UserDocumentsResponse>

    suspend fun uploadUserDocument(
        uri: Uri,
        documentType: UserDocumentType,
        onProgress: (Int) -> Unit
    ): Result<UserDocumentRecord>

    suspend fun deleteUserDocument(documentType: UserDocumentType): Result<Unit>
}
