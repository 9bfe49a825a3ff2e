/*
 * Clears the loading and load-failed flags in the UI state, leaving documents unchanged.
 */
package com.example.okoamkenya.ui.documents

import kotlinx.coroutines.flow.update

private fun DocumentUploadViewModel.clearDocumentsLoadState() {
        _uiState.update { it.copy(isLoadingDocuments = false, loadFailed = false) }
    }
