/*
 * Streams the user's stored document records into the view model's UI state: loadInitialDocuments
 * starts collecting in viewModelScope, and each emission replaces every user-level entry while
 * keeping the others.
 */
package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

private class DocumentRecordsCollector(
    private val viewModel: DocumentUploadViewModel
) : FlowCollector<List<UserDocumentRecord>> {
    override suspend fun emit(docs: List<UserDocumentRecord>) {
        viewModel._uiState.update { state ->
            val userDocs = docs.map { it.toDocumentUpload() }
            // Old user-level entries are dropped so that only this emission supplies them, and
            // distinctBy keeps the first entry of each type.
            val otherDocs = state.documents.filter { !it.type.isUserLevel() }
            state.copy(
                documents = (userDocs + otherDocs).distinctBy { it.type }
            )
        }
    }
}

/** Marks the list as loading and from now on keeps the user's documents from the store in it. */
internal fun DocumentUploadViewModel.loadInitialDocuments() {
    markDocumentsLoading()
    // The collection lasts as long as viewModelScope, so each call adds another collector.
    viewModelScope.launch { userDocumentStore.documents.collect(DocumentRecordsCollector(this@loadInitialDocuments)) }
}
