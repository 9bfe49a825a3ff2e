/*
 * Stages of one document upload; DocumentUpload starts at PENDING by default.
 */
package com.example.okoamkenya.model.loans.documents

enum class UploadStatus {
    PENDING,
    UPLOADING,
    COMPLETED,
    FAILED
}
