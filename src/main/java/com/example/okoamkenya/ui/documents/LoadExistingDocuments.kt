/*
 * Runs one load pass: a Main-thread state step chosen by initial, then a user store refresh, an
 * app-level fetch, a merge on Main and a cache warm-up. Exceptions in that sequence are logged and
 * passed to markDocumentsLoadFailed instead of propagating.
 */
package com.example.okoamkenya.ui.documents

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DocumentUploadViewModel.loadExistingDocuments(initial: Boolean) {
    if (initial) {
        withContext(Dispatchers.Main) { loadInitialDocuments() }
    } else {
        withContext(Dispatchers.Main) { markDocumentsLoading() }
    }

    try {
        userDocumentStore.refresh()
        val appDocumentUploads = loadAppLevelDocs()
        withContext(Dispatchers.Main) { mergeAppDocuments(appDocumentUploads) }
        // Runs after mergeAppDocuments has returned, so the cache warms with the list just
        // shown.
        documentProcessor.warmCache(applicationId, _uiState.value.documents)
    } catch (e: Exception) {
        Log.e("DocumentUploadViewModel", "Failed to load documents", e)
        withContext(Dispatchers.Main) { markDocumentsLoadFailed() }
    }
}
