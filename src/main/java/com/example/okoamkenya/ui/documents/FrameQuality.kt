package com.example.okoamkenya.ui.documents

/**
 * The defaults describe an unassessed frame: not good enough, with no document detected.
 */
data class FrameQuality(
    val score: Int = 0,
    val isGoodEnough: Boolean = false,
    val issue: String? = null,
    val brightness: Int = 0,
    val sharpness: Int = 0,
    val hasDocumentInFrame: Boolean = false,
)
