/*
 * Shows a delete failure through showError, naming the document type and the error message.
 */
package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.DocumentUpload

internal fun DocumentUploadViewModel.reportDeleteFailure(document: DocumentUpload, err: Throwable) {
    showError("Failed to delete ${document.type.displayName}: ${err.message}")
}
