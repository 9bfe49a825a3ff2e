/*
 * Holds the upload and checking rules for one document type; size and MIME limits default to 10 MB
 * and common image formats plus PDF.
 */
package com.example.okoamkenya.model.loans.documents

data class DocumentRequirement(
    val type: DocumentType,
    val required: Boolean,
    val sides: List<DocumentSide>,
    val minQualityScore: Int,
    val requiresOCR: Boolean,
    val requiresFaceDetection: Boolean,
    val maxFileSizeMB: Int = 10,
    val allowedMimeTypes: List<String> = listOf(
        "image/jpeg", "image/jpg", "image/png", 
        "image/webp", "application/pdf"
    )
)
