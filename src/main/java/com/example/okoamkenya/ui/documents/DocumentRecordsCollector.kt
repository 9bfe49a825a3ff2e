package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class DocumentRecordsCollector(
    private val viewModel: DocumentUploadViewModel
) : FlowCollector<List<UserDocumentRecord>> {
    override suspend fun emit(docs: List<UserDocumentRecord>) {
        viewModel._uiState.update { state ->
            val appLevel = docs.map { it.toDocumentUpload() }
            // Emitted records replace existing user-level entries; distinctBy keeps the first per
            // type, so an emitted record beats any remaining entry.
            val otherDocs = state.documents.filter { !it.type.isUserLevel() }
            state.copy(
                documents = (appLevel + otherDocs).distinctBy { it.type }
            )
        }
    }
}
