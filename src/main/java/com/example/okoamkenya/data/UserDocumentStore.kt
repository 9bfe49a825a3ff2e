/*
 * Keeps the current user's document list in a StateFlow and replaces it only when a repository
 * fetch succeeds. Upload and delete call the repository first. On success, upload starts a
 * background refresh, while delete removes matching records locally and then waits for a refresh.
 * The ID flags and the type map read the latest snapshot synchronously.
 */
package com.example.okoamkenya.data

import android.net.Uri
import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UserDocumentStore(
    private val repository: UserDocumentRepository
) {
    /**
     * SupervisorJob keeps one failed background refresh from cancelling later ones.
     */
    private val storeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _documents = MutableStateFlow<List<UserDocumentRecord>>(emptyList())
    val documents: StateFlow<List<UserDocumentRecord>> = _documents.asStateFlow()

    /**
     * Records hold their type as a string, so matching compares against the enum name.
     */
    val hasIdFront: Boolean
        get() = _documents.value.any { it.type == UserDocumentType.NATIONAL_ID_FRONT.name }

    val hasIdBack: Boolean
        get() = _documents.value.any { it.type == UserDocumentType.NATIONAL_ID_BACK.name }

    val hasIdPair: Boolean
        get() = hasIdFront && hasIdBack

    /**
     * On failure the cached list is left as it was and the failure is passed back.
     */
    suspend fun refresh(): Result<List<UserDocumentRecord>> {
        val result = repository.getMyDocuments()

        result.onSuccess { documents ->
            _documents.value = documents
        }

        return result
    }

    suspend fun upload(
        uri: Uri,
        type: UserDocumentType,
        onProgress: (Int) -> Unit = {}
    ): Result<UserDocumentRecord> {
        val result = repository.uploadUserDocument(
            uri = uri,
            documentType = type,
            onProgress = onProgress
        )

        result.onSuccess { uploadedDocument ->
            storeScope.launch {
                refresh()
            }
        }

        return result
    }

    suspend fun delete(type: UserDocumentType): Result<Unit> {
        val result = repository.deleteUserDocument(type)

        result.onSuccess {
            // Filtering first lets observers see the removal even if the refresh after it fails.
            _documents.update { currentDocuments ->
                currentDocuments.filterNot { document ->
                    document.type == type.name
                }
            }

            refresh()
        }

        return result
    }

    fun documentsByType(): Map<String, UserDocumentRecord> {
        // associateBy keeps the last record for a repeated type.
        return _documents.value.associateBy { it.type }
    }
}
