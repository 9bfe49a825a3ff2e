package com.example.okoamkenya.ui.documents

/**
 * The defaults describe an unassessed frame: invalid, with no document detected.
 */
data class FrameQuality(
    val score: Int = 0,
    val isValid: Boolean = false,
    val issue: String? = null,
    val brightness: Int = 0,
    val sharpness: Int = 0,
    val hasDocumentInFrame: Boolean = false,
)
