package com.example.okoamkenya.ui.documents

import android.util.Log
import com.example.okoamkenya.data.UserDocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DocumentUploadViewModel.removeDocument(document: DocumentUpload) {
    // App-level documents are deleted from the repository, then dropped from the UI state
    if (!document.type.isUserLevel()) {
        // A null fileUrl or an unparsable key skips the delete; a failed or thrown delete is
        // reported and the document stays.
        runCatching { document.fileUrl?.let { url ->
        extractS3Key(url)?.let { key ->
            documentRepository.deleteDocument(key, applicationId).getOrThrow()
            }
        } }.onFailure { err ->
            Log.e("DocumentUploadViewModel", "App-level document delete failed", err)
            withContext(Dispatchers.Main) { reportDeleteFailure(document, err) }
            return
        }

        withContext(Dispatchers.Main) { removeUploadFromState(document) }
        return
    }

    val userType = runCatching {
        // valueOf throws for names absent from UserDocumentType; that case shows a retry message
        // and deletes nothing.
        UserDocumentType.valueOf(document.type.name)
    }.getOrElse { throwable ->
        Log.e("DocumentUploadViewModel", "Cannot map ${document.type.name} to UserDocumentType")
        withContext(Dispatchers.Main) { reportDeleteRetry(document) }
        return
    }

    // Only failures reach the UI here; success changes no state.
    userDocumentStore.delete(userType)
        .onFailure { err ->
            Log.e("DocumentUploadViewModel", "User document delete failed", err)
            withContext(Dispatchers.Main) { reportDeleteFailure(document, err) }
        }
}
