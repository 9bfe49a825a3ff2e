/*
 * Collects EnhancedCameraViewModel's state and shows one of four bodies: a spinner while a photo
 * is processed, the file picker when the device has no camera, a review of a taken photo, or the
 * live preview with controls. CameraPreview binds the preview, frame analysis and the ViewModel's
 * ImageCapture to CameraX, and analysed frames reach updateFrameQuality, which drives the hint
 * text. Two effects watch the state: an expired session is marked handled and then goes to login,
 * and success calls upPress.
 */
package com.example.okoamkenya.ui.documents

import android.content.pm.PackageManager
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider

/**
 * Takes a photo of viewModel.documentType with CameraX (preview, frame quality from
 * DocumentFrameAnalyzer, flash) and hands it to the ViewModel, which checks and uploads it. A
 * refused photo shows its reason and can be retaken; success goes back with upPress. On a device
 * without a camera, CameraStandIn lets the user give the picture as a file instead.
 */
@Composable
fun CameraScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: EnhancedCameraViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Checked once per composition; FEATURE_CAMERA_ANY counts any camera, whether front, back or
    // external.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }

    LaunchedEffect(state.isSessionExpired) {
        if (state.isSessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }
    // Runs when isSuccess changes; only a true value calls upPress.
    LaunchedEffect(state.isSuccess) { if (state.isSuccess) upPress() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = upPress) { Text("Back") }
            Text("Capture ${viewModel.documentType.displayName}", style = MaterialTheme.typography.titleLarge)
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.validationError?.let {
            // The reason goes on a second line under the heading; OK clears it through
            // clearValidationError.
            MessageCard("Photo not accepted\n$it", isError = true, onDismiss = viewModel::clearValidationError)
        }
        // Copied to a local because state is a delegated property, whose photoFile cannot be
        // smart-cast to non-null in the branch or its lambda.
        val file = state.photoFile
        // Order decides the body: processing wins over everything, and a device without a camera
        // never composes CameraPreview. With a camera, a photo under a validation error falls
        // through to the live preview, with the error card above it.
        when {
            state.isProcessingPhoto -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator()
                Text("Checking and uploading...")
            }
            !hasCamera -> CameraStandIn(viewModel.documentType, onPicture = viewModel::processCapture)
            file != null && state.validationError == null -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::clearValidationError) { Text("Retake") }
                Button(onClick = { viewModel.processCapture(file) }) { Text("Use photo") }
            }
            else -> {
                CameraPreview(viewModel)
                val quality = state.frameQuality
                // A reported issue wins over the other hints; with no issue and isGoodEnough
                // false, the text is "Place the document in the frame".
                Text(quality.issue ?: if (quality.isGoodEnough) "Good - hold steady" else "Place the document in the frame")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = viewModel::toggleFlash) { Text(if (state.isFlashOn) "Flash off" else "Flash on") }
                    // Disabled while isCapturing, so a second tap does not start another capture.
                    Button(onClick = viewModel::capturePhoto, enabled = !state.isCapturing) { Text("Capture") }
                }
            }
        }
    }
}

/** CameraX preview with frame analysis, bound to the screen's lifecycle. */
@Composable
private fun CameraPreview(viewModel: EnhancedCameraViewModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by viewModel.state.collectAsState()
    // Remembered so the same PreviewView survives recomposition; the AndroidView factory only
    // returns it.
    val previewView = remember { PreviewView(context) }
    // Reruns when the ViewModel supplies a new ImageCapture, binding the use cases again with it.
    LaunchedEffect(state.imageCapture) {
        // A failure while getting the provider or building the use cases is shown through setError
        // with the exception's message.
        runCatching {
            val provider = viewModel.getCameraProvider()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so the quality hint
            // follows the newest frame; the analyzer runs on the main thread.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(ContextCompat.getMainExecutor(context), DocumentFrameAnalyzer(viewModel::updateFrameQuality)) }
            // CameraX binds on the main thread; unbindAll first clears the use cases from an
            // earlier run of this effect before the new set is bound.
            ContextCompat.getMainExecutor(context).execute {
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis, state.imageCapture)
            }
        }.onFailure { viewModel.setError("Camera unavailable: ${it.message}") }
    }
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxWidth().height(360.dp))
}
