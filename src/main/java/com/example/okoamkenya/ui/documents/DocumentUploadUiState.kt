package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload

/**
 * Screen state for document upload. It starts with isAuthChecking and isInitialLoading true, no
 * documents, and no application selected.
 */
data class DocumentUploadUiState(
    val documents: List<DocumentUpload> = emptyList(),
    val isUploading: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val selectedType: DocumentType? = null,
    val permissions: PermissionsState = PermissionsState(),
    val applicationId: String? = null,
    val sessionExpired: Boolean = false,
    val isProcessingPhotos: Boolean = false,
    val firstName: String = "",
    val isAuthChecking: Boolean = true,
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val hasExistingDocs: Boolean = false,
    val showingExistingDocs: Boolean = false,
    val isLoadingDocuments: Boolean = false,
    val loadFailed: Boolean = false,
    /** Document type to open the camera for, if any. */
    val navigateToCameraDocType: DocumentType? = null
)
