/*
 * Shows a generic retry message through showError for a document that could not be deleted.
 */
package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.DocumentUpload

internal fun DocumentUploadViewModel.reportDeleteRetry(document: DocumentUpload) {
    showError("Could not delete ${document.type.displayName}. Please try again.")
}
