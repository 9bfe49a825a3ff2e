/*
 * Puts the app-level documents next to the user-level entries already in state and ends any
 * loading or failed state.
 */
package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.DocumentUpload
import kotlinx.coroutines.flow.update

internal fun DocumentUploadViewModel.mergeAppDocuments(appDocs: List<DocumentUpload>) {
        _uiState.update { state ->
            val userDocs = state.documents.filter { it.type.isUserLevel() }
            state.copy(
                documents = (userDocs + appDocs).distinctBy { it.type },
                isLoadingDocuments = false,
                loadFailed = false
            )
        }
    }
