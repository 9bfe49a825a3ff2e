package com.example.okoamkenya.ui.documents

import androidx.camera.core.ImageCapture
import java.io.File

/**
 * Default arguments run on each construction, so every state built without imageCapture gets a new
 * ImageCapture, while copy() keeps the existing one.
 */
data class EnhancedCameraState(
    val isCapturing: Boolean = false,
    val capturedFile: File? = null,
    val error: String? = null,
    val validationError: String? = null,
    val isProcessingPhoto: Boolean = false,
    val uploadCompleted: Boolean = false,
    val frameQuality: FrameQuality = FrameQuality(),
    val isFlashOn: Boolean = false,
    val imageCapture: ImageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
        .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
        .build()
    ,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
