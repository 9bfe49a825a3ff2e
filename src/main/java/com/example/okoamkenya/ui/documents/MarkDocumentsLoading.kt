/*
 * Sets the documents-loading flag, which mergeAppDocuments or clearDocumentsLoadState turns off.
 */
package com.example.okoamkenya.ui.documents

import kotlinx.coroutines.flow.update

internal fun DocumentUploadViewModel.markDocumentsLoading() {
        _uiState.update { it.copy(isLoadingDocuments = true) }
    }
