package com.example.okoamkenya.model.loans.documents.idinfo

/**
 * Fields read from an ID image by OCR. A null field was not found; confidence 0 means the text
 * was not recognised as a Kenyan ID.
 */
data class ExtractedIDInfo(
    val idNumber: String? = null,
    val fullName: String? = null,
    val dateOfBirth: String? = null,
    val gender: String? = null,
    val confidence: Float = 0f,
    val rawText: String = ""
)
