/*
 * Wraps a document upload in UI-state bookkeeping: state changes run on the main dispatcher, while
 * block runs in the caller's context.
 */
package com.example.okoamkenya.ui.documents

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Marks an upload as running, runs [block], reports failures and always clears the job afterwards. */
private suspend fun DocumentUploadViewModel.runUpload(
    block: suspend () -> Unit,
    jobKey: String
) {
    withContext(Dispatchers.Main) {
        // Earlier messages are cleared so that only this upload's outcome shows.
        _uiState.update { it.copy(error = null, successMessage = null, isUploading = true) }
    }
    try {
        block()
    } catch (e: Exception) {
        Log.e("DocumentUploadViewModel", "Upload error", e)
        showError(e.message ?: "Failed to process document")
    } finally {
        uploadJobs.remove(jobKey)
        withContext(Dispatchers.Main) {
            _uiState.update { it.copy(isUploading = false) }
        }
    }
}
