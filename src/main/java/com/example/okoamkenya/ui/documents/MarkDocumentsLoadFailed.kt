/*
 * Flags the document load as failed and leaves isLoadingDocuments as it is.
 */
package com.example.okoamkenya.ui.documents

import kotlinx.coroutines.flow.update

internal fun DocumentUploadViewModel.markDocumentsLoadFailed() {
        _uiState.update { it.copy(loadFailed = true) }
    }
