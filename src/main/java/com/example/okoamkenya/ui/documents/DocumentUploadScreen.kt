/*
 * Mirrors DocumentUploadViewModel: it collects uiState, asks the ViewModel for the groups and
 * uploaded types on each recomposition, and sends every user action back as a ViewModel call.
 * Taking a photo is a handshake: the slot stores a pending camera type, the permission launcher
 * records the answer, and an effect navigates once a type is pending and permission is granted.
 * Choosing a file stores the selected type before the picker opens, so the result knows which type
 * its uri belongs to. An expired session is marked handled and then goes to login.
 */
package com.example.okoamkenya.ui.documents

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import com.example.okoamkenya.model.loans.documents.UploadStatus
import com.example.okoamkenya.ui.admin.applications.OnResume
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * The documents of one application, grouped as DocumentRequirementFactory requires them. Each type
 * shows its uploaded file (with progress, retry and delete) or lets the user take a photo (camera
 * route) or pick an image or PDF. An expired session calls onNavigateToLogin, which leads to login.
 */
@Composable
fun DocumentUploadScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToCameraScreen: (DocumentType, String) -> Unit,
    viewModel: DocumentUploadViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()

    // Reads the flow's current value when the result arrives, so it sees the type that
    // selectDocumentType set just before launch; a cancelled pick or a missing selected type adds
    // nothing.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val type = viewModel.uiState.value.selectedType
        if (uri != null && type != null) viewModel.addFileFromUri(uri, type)
    }
    // The answer is recorded either way; a refusal also clears the pending camera type, so a later
    // grant does not open the camera unasked.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.updatePermission(Manifest.permission.CAMERA, granted)
        if (!granted) viewModel.setNavigateToCameraDocType(null)
    }

    // Back from the camera or another screen, it shows what the server holds.
    OnResume(viewModel::refreshDocuments)
    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }
    // Keyed on both values, so it fires whether the type is set while permission is already held
    // or permission arrives after the type was set.
    LaunchedEffect(uiState.navigateToCameraDocType, uiState.permissions.cameraGranted) {
        val type = uiState.navigateToCameraDocType
        if (type != null && uiState.permissions.cameraGranted) {
            // Clearing the pending type before navigating stops the effect from opening the camera
            // again when the screen returns.
            viewModel.setNavigateToCameraDocType(null)
            onNavigateToCameraScreen(type, viewModel.applicationId)
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = {
            Text(
                "Upload Documents",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(16.dp)
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Error and success messages sit above the loading state, so they show even while
            // documents load.
            uiState.error?.let { MessageCard(it, isError = true, onDismiss = viewModel::clearError) }
            uiState.successMessage?.let { MessageCard(it, isError = false, onDismiss = viewModel::clearSuccess) }

            if (uiState.isInitialLoading || uiState.isAuthChecking) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator()
                    Text("Loading documents...")
                }
                // Leaves the column early, so no groups are drawn while the first load or the
                // session check runs.
                return@Column
            }
            // A failed load adds a Reload row but still draws the groups below from whatever the
            // ViewModel holds.
            if (uiState.loadFailed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Could not load your documents.", modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::refreshDocuments) { Text("Reload") }
                }
            }

            // Taken once per recomposition and shared by every group's completeness check.
            val uploaded = viewModel.getUploadedTypes()
            viewModel.getDocumentGroups().forEach { group ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Completeness is checked first, so a finished required group shows
                        // "Complete"; an unfinished required group shows "Required", and any other
                        // unfinished group shows "Optional".
                        val status = when {
                            group.isComplete(uploaded) -> "Complete"
                            group.isRequired -> "Required"
                            else -> "Optional"
                        }
                        Text("${group.name} · $status", fontWeight = FontWeight.Bold)
                        // Each type shows the first document of that type in uiState.documents.
                        // onCamera asks for the camera permission only when it is not yet granted,
                        // leaving navigation to the effect above.
                        group.requiredTypes.forEach { type ->
                            DocumentSlot(
                                type = type,
                                document = uiState.documents.firstOrNull { it.type == type },
                                onCamera = {
                                    viewModel.setNavigateToCameraDocType(type)
                                    if (!uiState.permissions.cameraGranted) askCamera.launch(Manifest.permission.CAMERA)
                                },
                                onPickFile = {
                                    viewModel.selectDocumentType(type)
                                    pickFile.launch(arrayOf("image/*", "application/pdf"))
                                },
                                onRetry = viewModel::retryUpload,
                                onDelete = viewModel::removeDocument
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Chooses one of three views from the upload status; the callbacks get the document itself, so
 * retry and delete act on that upload.
 */
@Composable
private fun DocumentSlot(
    type: DocumentType,
    document: DocumentUpload?,
    onCamera: () -> Unit,
    onPickFile: () -> Unit,
    onRetry: (DocumentUpload) -> Unit,
    onDelete: (DocumentUpload) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(type.displayName, style = MaterialTheme.typography.bodyLarge)
        when {
            // PENDING counts as not yet uploaded and offers the same two buttons as a missing
            // document.
            document == null || document.uploadStatus == UploadStatus.PENDING -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onCamera) { Text("Take photo") }
                OutlinedButton(onClick = onPickFile) { Text("Choose file") }
            }
            document.uploadStatus == UploadStatus.UPLOADING -> {
                Text("Uploading ${document.uploadProgress}%", style = MaterialTheme.typography.bodySmall)
                // uploadProgress is in percent, so 45 gives a bar at 0.45.
                LinearProgressIndicator(progress = { document.uploadProgress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                // In this branch every status other than COMPLETED counts as failed and offers
                // Retry; Delete is offered either way.
                val failed = document.uploadStatus != UploadStatus.COMPLETED
                Text(
                    if (failed) "${document.fileName}: upload failed" else "${document.fileName}: uploaded",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f)
                )
                if (failed) TextButton(onClick = { onRetry(document) }) { Text("Retry") }
                TextButton(onClick = { onDelete(document) }) { Text("Delete ${type.displayName}") }
            }
        }
    }
}

/**
 * Also used by CameraScreen; its only action is OK, which calls onDismiss, so the message stays
 * until the caller clears it.
 */
@Composable
internal fun MessageCard(message: String, isError: Boolean, onDismiss: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                message,
                color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    }
}
