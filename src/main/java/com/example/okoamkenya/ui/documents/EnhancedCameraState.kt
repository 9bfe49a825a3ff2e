/*
 * Holds the immutable state of a photo-capture screen: capture and processing flags, the captured
 * file, error texts, frame quality, flash and session status.
 */
package com.example.okoamkenya.ui.documents

import androidx.camera.core.ImageCapture
import java.io.File

data class EnhancedCameraState(
    val isCapturing: Boolean = false,
    val photoFile: File? = null,
    val errorMessage: String? = null,
    val validationError: String? = null,
    val isProcessingPhoto: Boolean = false,
    val isSuccess: Boolean = false,
    val frameQuality: FrameQuality = FrameQuality(),
    val isFlashOn: Boolean = false,
    val imageCapture: ImageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
        .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
        .build()
    ,
    val isSessionExpired: Boolean = false,
    val userName: String = ""
)
