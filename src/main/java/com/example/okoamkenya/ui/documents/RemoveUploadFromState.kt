/*
 * Drops the given entry from the documents list by equality, leaving other entries unchanged.
 */
package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.DocumentUpload
import kotlinx.coroutines.flow.update

internal fun DocumentUploadViewModel.removeUploadFromState(document: DocumentUpload) {
    _uiState.update { current ->
        current.copy(documents = current.documents - document)
    }
}
