/*
 * Outcome of checking a document image: validity, score, issue list, quality flags and optional
 * text or ID details.
 */
package com.example.okoamkenya.model.loans.documents

import com.example.okoamkenya.model.loans.documents.idinfo.ExtractedIDInfo

/**
 * Only isValid and qualityScore have no defaults.
 */
data class DocumentValidationResult(
    val isValid: Boolean,
    val qualityScore: Int,
    val issues: List<String> = emptyList(),
    val extractedText: String? = null,
    val detectedFaces: Int = 0,
    val isBlurry: Boolean = false,
    val hasGlare: Boolean = false,
    val isCropped: Boolean = false,
    val confidence: Float = 0f,
    val extractedIDInfo: ExtractedIDInfo? = null
)
