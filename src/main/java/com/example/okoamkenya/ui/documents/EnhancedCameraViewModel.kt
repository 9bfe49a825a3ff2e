/*
 * Holds the state of a camera screen that captures one document photo and hands it on for
 * processing. The application id and document type are read once from saved state, and the session
 * is checked as soon as the view model is created. capturePhoto writes a JPEG into the cache
 * directory and records it as photoFile, and the screen then passes a file to processCapture,
 * which maps the DocumentProcessor result onto state flags. Every change goes through _state,
 * which is exposed read-only as state. Capture callbacks and the camera-provider listener run on
 * one background executor, which is shut down in onCleared.
 */
package com.example.okoamkenya.ui.documents

import android.app.Application
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.domain.usecase.DocumentProcessor
import com.example.okoamkenya.model.loans.documents.DocumentType
import java.io.File
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EnhancedCameraViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
    private val authRepository: AuthRepository,
    private val documentProcessor: DocumentProcessor
) : AndroidViewModel(application) {

    val applicationId: String =
        savedStateHandle["applicationId"] ?: "apply_flow"

    /**
     * A missing name, or one that matches no enum constant, falls back to NATIONAL_ID_FRONT
     * instead of throwing, because runCatching turns the valueOf failure into null.
     */
    val documentType: DocumentType =
        savedStateHandle.get<String>("documentType")
            ?.let { runCatching { DocumentType.valueOf(it) }.getOrNull() }
            ?: DocumentType.NATIONAL_ID_FRONT

    private val _state = MutableStateFlow(EnhancedCameraState())
    val state: StateFlow<EnhancedCameraState> = _state.asStateFlow()

    /**
     * Having a single thread means capture callbacks and the provider listener run one at a time,
     * off the main thread.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()

    init {
        checkAuthentication()
    }

    /**
     * Any failure marks the session as expired: no authentication, a null user, or an exception
     * from the repository. A user with a null firstName is shown as "User".
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                if (!authRepository.isAuthenticated()) {
                    _state.update { it.copy(isSessionExpired = true) }
                    return@launch
                }

                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _state.update { it.copy(isSessionExpired = true) }
                    return@launch
                }

                _state.update {
                    it.copy(
                        isSessionExpired = false,
                        userName = user.firstName ?: "User"
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(isSessionExpired = true) }
            }
        }
    }

    fun onSessionExpiredHandled() {
        _state.update { it.copy(isSessionExpired = false) }
    }

    fun capturePhoto() {
        // The guard drops repeated taps while a shot is in flight, and the flag is cleared in both
        // callbacks.
        if (_state.value.isCapturing) return

        _state.update { it.copy(isCapturing = true, errorMessage = null) }

        // The name joins the type and the current milliseconds, giving temp_<TYPE>_<millis>.jpg,
        // so successive shots do not overwrite each other.
        val photoFile = File(
            getApplication<Application>().cacheDir,
            "temp_${documentType.name}_${System.currentTimeMillis()}.jpg"
        )

        // The shot uses whichever ImageCapture is in state at the moment of the call.
        _state.value.imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(photoFile).build(),
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                // This runs on cameraExecutor, not the main thread, and StateFlow.update is safe
                // to call from there.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    _state.update {
                        it.copy(
                            isCapturing = false,
                            photoFile = photoFile
                        )
                    }
                }

                override fun onError(ex: ImageCaptureException) {
                    _state.update {
                        it.copy(
                            isCapturing = false,
                            errorMessage = "Capture failed: ${ex.message}"
                        )
                    }
                }
            }
        )
    }

    fun processCapture(file: File) {
        // The guard stops a second run while one is active, and the step below clears any earlier
        // validation error and success flag before work starts.
        if (_state.value.isProcessingPhoto) return

        _state.update {
            it.copy(
                isProcessingPhoto = true,
                validationError = null,
                isSuccess = false
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            when (val result = documentProcessor.process(
                file = file,
                type = documentType,
                applicationId = applicationId
            )) {
                is DocumentProcessor.ProcessResult.Success -> {
                    _state.update {
                        it.copy(
                            isProcessingPhoto = false,
                            isSuccess = true
                        )
                    }
                }

                is DocumentProcessor.ProcessResult.ValidationError -> {
                    _state.update {
                        it.copy(
                            validationError = result.message,
                            isProcessingPhoto = false
                        )
                    }
                }

                is DocumentProcessor.ProcessResult.UploadError -> {
                    // Upload failures go into errorMessage, the same field that capture errors
                    // use, rather than into validationError.
                    _state.update {
                        it.copy(
                            errorMessage = result.message,
                            isProcessingPhoto = false
                        )
                    }
                }
            }
        }
    }

    /**
     * Dropping photoFile as well sends the screen back to capturing a fresh photo.
     */
    fun clearValidationError() {
        _state.update {
            it.copy(
                validationError = null,
                photoFile = null
            )
        }
    }

    fun toggleFlash() {
        // The new mode is the opposite of the current flash state
        val newMode = if (_state.value.isFlashOn)
            ImageCapture.FLASH_MODE_OFF
        else
            ImageCapture.FLASH_MODE_ON

        // A new ImageCapture is built, because flash mode is set through the builder here. The
        // camera has to bind this new instance before takePicture can use it.
        _state.update { state ->
            state.copy(
                isFlashOn = !state.isFlashOn,
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(newMode)
                    .build()
            )
        }
    }

    fun updateFrameQuality(quality: FrameQuality) {
        _state.update { it.copy(frameQuality = quality) }
    }

    fun setError(message: String) {
        _state.update { it.copy(errorMessage = message) }
    }

    /**
     * This turns CameraX's future into a suspend call. By the time the listener runs the future is
     * complete, so get() returns without blocking.
     */
    suspend fun getCameraProvider(): ProcessCameraProvider =
        suspendCoroutine { continuation ->
            val future = ProcessCameraProvider.getInstance(getApplication())
            future.addListener({
                continuation.resume(future.get())
            }, cameraExecutor)
        }

    override fun onCleared() {
        super.onCleared()
        // Shutting down the executor stops it from taking new tasks once the view model is gone.
        cameraExecutor.shutdown()
    }
}
