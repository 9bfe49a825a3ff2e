/*
 * Drives the document upload screen: it checks the session, loads stored documents, accepts camera
 * photos or picked files, passes them to DocumentProcessor and publishes results through one
 * StateFlow of DocumentUploadUiState. Each upload copies its source into a pending_uploads folder
 * under filesDir and runs as a tracked job on the IO dispatcher. Progress is written into the
 * matching document entry, and each upload ends with an error or success message. App-level
 * documents come from the loan repository when a real applicationId is present, while the user
 * document store is observed only to flag that stored documents exist. Loading, removal and delete
 * reporting live in extension functions in sibling files that use the internal state and
 * repositories, and onCleared cancels open uploads and empties the pending folder.
 */
package com.example.okoamkenya.ui.documents

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.DocumentRepository
import com.example.okoamkenya.data.UserDocumentStore
import com.example.okoamkenya.data.UserDocumentType
import com.example.okoamkenya.domain.usecase.DocumentProcessor
import com.example.okoamkenya.model.loans.documents.DocumentGroup
import com.example.okoamkenya.model.loans.documents.DocumentRequirementFactory
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import com.example.okoamkenya.model.loans.documents.UploadStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.net.URI
import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import com.example.okoamkenya.ui.documents.removeDocument as removeDocumentAndReport

/**
 * Several dependencies are internal rather than private because the loading and removal extension
 * functions in this package use them directly.
 */
class DocumentUploadViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
    internal val documentProcessor: DocumentProcessor,
    private val authRepository: AuthRepository,
    private val loanRepository: AdminLoanRepository,
    internal val userDocumentStore: UserDocumentStore,
    internal val documentRepository: DocumentRepository
) : AndroidViewModel(application) {

    /**
     * The Application itself is the context, so file and content resolver work is tied to the
     * process rather than to any screen.
     */
    private val context: Context = application

    // ─── Per-upload job tracking ───────────────────────────────────────────────
    internal val uploadJobs = mutableMapOf<String, Job>()
    /**
     * Cancelled and replaced on each checkAuthentication call, so an earlier check is cancelled
     * before a new one starts.
     */
    private var authCheckJob: Job? = null
    /**
     * Shared by refreshDocuments and the private loader; each new load cancels the previous job
     * first.
     */
    private var loadJob: Job? = null

    /**
     * Falls back to the value "apply_flow" when no id was passed; loadAppLevelDocs treats that
     * value as having no server-side application.
     */
    val applicationId: String =
        savedStateHandle.get<String>("applicationId") ?: "apply_flow"

    /**
     * Camera permission is read once at construction; later changes must come through
     * updatePermission.
     */
    internal val _uiState = MutableStateFlow(
        DocumentUploadUiState(
            permissions = PermissionsState(
                cameraGranted = hasPermission(Manifest.permission.CAMERA)
            )
        )
    )
    val uiState: StateFlow<DocumentUploadUiState> = _uiState.asStateFlow()

    init {
        // Runs synchronously in init, so the id is already in state before anything can collect
        // it.
        _uiState.update { it.copy(applicationId = applicationId) }
        viewModelScope.launch {
            // Collects for the life of viewModelScope; only whether the stored list is empty is
            // used here.
            userDocumentStore.documents.collect { userDocs ->
                _uiState.update { state ->
                    val hasUserDocs = userDocs.isNotEmpty()

                    // Both flags are OR-ed with the previous hasExistingDocs, so once any emission
                    // is non-empty they stay true even if the store later empties.
                    state.copy(
                        hasExistingDocs = state.hasExistingDocs || hasUserDocs,
                        showingExistingDocs = state.hasExistingDocs || hasUserDocs
                    )
                }
            }
        }
        checkAuthentication()
    }

    fun checkAuthentication() {
        authCheckJob?.cancel()
        authCheckJob = viewModelScope.launch {
            try {
                // An unauthenticated session, a null current user and any exception from the check
                // all end the same way, with sessionExpired set and isAuthChecking cleared.
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(
                        sessionExpired = true,
                        isAuthChecking = false
                    ) }
                    return@launch
                }
                val user = authRepository.getCurrentUser() ?: run {
                    _uiState.update { it.copy(sessionExpired = true, isAuthChecking = false) }
                    return@launch
                }
                // A null first name is shown as "User".
                _uiState.update { it.copy(firstName = user.firstName ?: "User", isAuthChecking = false) }
                // Load documents once the first auth check succeeds
                if (_uiState.value.isInitialLoading ) {
                    // Runs only while isInitialLoading is still set; once the initial load's
                    // finally clears it, later checks leave reloading to refreshDocuments.
                    loadExistingDocuments(isInitial = true)
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(
                    sessionExpired = true,
                    isAuthChecking = false
                ) }
            }
        }
    }

    /**
     * Clears sessionExpired once the UI has acted on it; a later checkAuthentication can set it
     * again.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }

    /**
     * Reloads documents — skips if initial load is running.
     */
    fun refreshDocuments() {
        if (_uiState.value.isInitialLoading) return
        loadJob?.cancel()
        // Goes through the private loader with isInitial = false, which leaves isInitialLoading
        // untouched.
        loadJob = viewModelScope.launch { loadExistingDocuments(isInitial = false) }
    }

    /**
     * Wraps the suspend extension of the same name in a job on the IO dispatcher stored in
     * loadJob. For the initial load it also brackets the work with isInitialLoading.
     */
    private fun loadExistingDocuments(isInitial: Boolean) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            if (isInitial) _uiState.update { it.copy(isInitialLoading = true) }

            try {
                // The named argument initial, not isInitial, selects the suspend extension in
                // LoadExistingDocuments.kt instead of recursing into this member.
                loadExistingDocuments(initial = isInitial)
            } catch (e: Exception) {
                // Catches what the extension lets escape, such as failures in the state steps it
                // runs before its own try block.
                showError("Failed to load documents: ${e.message}")
            } finally {
                // Placed in finally so the flag is cleared even when loading fails or a newer load
                // cancels this job.
                if (isInitial) _uiState.update { it.copy(isInitialLoading = false) }
            }
        }
    }

    /**
     * Converts the server-side application's records into completed DocumentUpload entries. A
     * failed fetch, a null result or null documents all yield an empty list.
     */
    internal suspend fun loadAppLevelDocs(): List<DocumentUpload> {
        if (applicationId == "apply_flow") return emptyList()

        return loanRepository.getApplication(applicationId).getOrNull()
            ?.documents
            ?.mapNotNull { record ->
                try {
                    /**
                     * valueOf throws for a type string with no matching constant, and the catch
                     * below then drops just that record.
                     */
                    val type = DocumentType.valueOf(record.type)
                    /**
                     * User-level types are skipped here; those are handled through
                     * UserDocumentStore.
                     */
                    if (type.isUserLevel()) return@mapNotNull null

                    DocumentUpload(
                        type = type,
                        fileName = record.fileName,
                        localUri = Uri.parse(record.fileUrl),
                        fileUrl = record.fileUrl,
                        fileSize = record.fileSize.toLong(),
                        mimeType = record.mimeType,
                        uploadStatus = UploadStatus.COMPLETED,
                        uploadProgress = 100
                    )
                } catch (e: Throwable) {
                    // Any Throwable while building one record, including the size conversion,
                    // discards only that record.
                    null
                }
            } ?: emptyList()
    }

    /**
     * The photo is copied into pending_uploads first and processing reads the copy; the job key
     * starts with "photo_" plus the type name.
     */
    fun onPhotoCaptured(file: File, type: DocumentType) {
        launchUpload("photo_${type.name}") {
            val stableFile = createStableFile(file, type)
            val result = documentProcessor.process(
                file = stableFile,
                type = type,
                applicationId = applicationId,
                onProgress = { progress -> updateProgressByType(type, progress) }
            )
            handleProcessResult(result, type)
        }
    }

    /**
     * Size and MIME type are checked against the type's requirement before anything is copied. A
     * rejection shows an error and ends the job without touching the document list.
     */
    fun addFileFromUri(uri: Uri, type: DocumentType) {
        launchUpload("uri_${type.name}") {
            val fileInfo = getFileInfo(uri)
            val requirement = DocumentRequirementFactory.getRequirementForType(type)
            // For a 5 MB limit this is 5 × 1024 × 1024 = 5,242,880 bytes; the Long literal makes
            // the product a Long.
            val maxBytes = requirement.maxFileSizeMB * 1024L * 1024L

            // A size of 0, which getFileInfo reports when the provider gives no size, passes this
            // check.
            if (fileInfo.fileSize > maxBytes) {
                // Integer division truncates, so 7,340,032 bytes shows as 7MB and a 5.5 MB file as
                // 5MB.
                showError("File too large (${fileInfo.fileSize / 1024 / 1024}MB). Max ${requirement.maxFileSizeMB}MB.")
                return@launchUpload
            }
            // Matching is exact on the resolver's MIME string, or on application/octet-stream when
            // it reports none.
            if (fileInfo.mimeType !in requirement.allowedMimeTypes) {
                showError("File type not supported. Please use JPG, PNG, or PDF.")
                return@launchUpload
            }

            val stableFile = createStableFileFromUri(uri, type, fileInfo)
            // PDFs go to processPdf with the original display name; every other accepted type
            // takes the same path as camera photos.
            val result = if (fileInfo.mimeType == "application/pdf") {
                documentProcessor.processPdf(
                    file = stableFile,
                    fileName = fileInfo.fileName,
                    type = type,
                    applicationId = applicationId,
                    onProgress = { progress -> updateProgressByType(type, progress) }
                )
            } else {
                documentProcessor.process(
                    file = stableFile,
                    type = type,
                    applicationId = applicationId,
                    onProgress = { progress -> updateProgressByType(type, progress) }
                )
            }
            handleProcessResult(result, type)
        }
    }

    /**
     * On success, an app-level type replaces any existing entry of that type with the returned
     * record, so this path leaves one entry per type. User-level types are not added to the
     * documents list here. Validation and upload errors both surface as the error message.
     */
    private fun handleProcessResult(
        result: DocumentProcessor.ProcessResult,
        type: DocumentType
    ) {
        when (result) {
            is DocumentProcessor.ProcessResult.Success -> {
                if (!type.isUserLevel()) {
                    _uiState.update { state ->
                        state.copy(documents = state.documents.filter { it.type != type } + result.record)
                    }
                }
                showPartnerPromptOrSuccess(type)
            }
            is DocumentProcessor.ProcessResult.ValidationError -> showError(result.message)
            is DocumentProcessor.ProcessResult.UploadError -> showError(result.message)
        }
    }

    /**
     * With no partnerType, the message is a plain upload confirmation. If the partner already has
     * a COMPLETED entry in documents, the whole baseGroup is reported complete. Otherwise the user
     * is asked to upload the partner next.
     */
    private fun showPartnerPromptOrSuccess(type: DocumentType) {
        val partner = type.partnerType
        if (partner != null) {
            val state = _uiState.value
            val partnerDone = state.documents.any {
                it.type == partner && it.uploadStatus == UploadStatus.COMPLETED
            }
            if (partnerDone) {
                showSuccess("${type.baseGroup} completed successfully!")
            } else {
                showSuccess("${type.displayName} uploaded. Please upload ${partner.displayName}.")
            }
        } else {
            showSuccess("${type.displayName} uploaded successfully!")
        }
    }

    /**
     * Restarts nothing; it only asks the user to pick the file again.
     */
    fun retryUpload(document: DocumentUpload) {
        showError("Please re-select the file to retry uploading ${document.type.displayName}.")
    }

    fun removeDocument(document: DocumentUpload) {
        // The suspend helper of the same name (RemoveDocument.kt) deletes and also reports failures.
        viewModelScope.launch(Dispatchers.IO) { removeDocumentAndReport(document) }
    }

    fun selectDocumentType(type: DocumentType) {
        _uiState.update { it.copy(selectedType = type) }
    }

    fun clearError() = _uiState.update { it.copy(error = null) }
    fun clearSuccess() = _uiState.update { it.copy(successMessage = null) }

    /**
     * Only the camera permission is tracked; any other permission string is ignored.
     */
    fun updatePermission(permission: String, isGranted: Boolean) {
        if (permission == Manifest.permission.CAMERA) {
            _uiState.update { it.copy(
                permissions = it.permissions.copy(cameraGranted = isGranted)
            ) }
        }
    }

    /**
     * Passing null clears the pending value.
     */
    fun setNavigateToCameraDocType(type: DocumentType?) {
        _uiState.update { it.copy(navigateToCameraDocType = type) }
    }

    fun getDocumentGroups(): List<DocumentGroup> = DocumentRequirementFactory.getDocumentGroups()

    /**
     * Reads the current snapshot once; entries in any status other than COMPLETED are excluded.
     */
    fun getUploadedTypes(): List<DocumentType> =
        _uiState.value.documents
            .filter { it.uploadStatus == UploadStatus.COMPLETED }
            .map { it.type }

    /**
     * Runs block on the IO dispatcher, tracked under key plus the current time in milliseconds.
     * The finally removes the entry whether the job completes, fails or is cancelled.
     */
    private fun launchUpload(key: String, block: suspend () -> Unit) {
        val uniqueKey = "${key}_${System.currentTimeMillis()}"
        uploadJobs[uniqueKey] = viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            } finally {
                uploadJobs.remove(uniqueKey)
            }
        }
    }

    /**
     * Every entry of the given type is marked UPLOADING with the new percentage, so an earlier
     * COMPLETED entry of that type drops out of getUploadedTypes while progress arrives. With no
     * entry of that type, the list stays unchanged.
     */
    private fun updateProgressByType(type: DocumentType, progress: Int) {
        _uiState.update { state ->
            state.copy(documents = state.documents.map { doc ->
                if (doc.type == type) {
                    doc.copy(uploadStatus = UploadStatus.UPLOADING, uploadProgress = progress)
                } else doc
            })
        }
    }

    /**
     * Posts to the Main dispatcher from any thread. Setting an error clears successMessage and
     * showSuccess does the reverse, so each call leaves only one of the two set.
     */
    internal fun showError(message: String) {
        viewModelScope.launch(Dispatchers.Main) {
            _uiState.update { it.copy(error = message, successMessage = null) }
        }
    }

    private fun showSuccess(message: String) {
        viewModelScope.launch(Dispatchers.Main) {
            _uiState.update { it.copy(error = null, successMessage = message) }
        }
    }

    /**
     * The copy lands in pending_uploads, named from the type and current milliseconds, always with
     * a .jpg extension. overwrite = true replaces a same-named leftover instead of throwing.
     */
    private fun createStableFile(source: File, type: DocumentType): File {
        val dir = File(context.filesDir, "pending_uploads").apply { mkdirs() }
        val dest = File(dir, "${type.name}_${System.currentTimeMillis()}.jpg")
        source.copyTo(dest, overwrite = true)
        return dest
    }

    private suspend fun createStableFileFromUri(
        uri: Uri,
        type: DocumentType,
        fileInfo: FileInfo
    ): File {
        // Known MIME types map to fixed extensions. Anything else takes the text after the last
        // dot of the display name, so "scan.tiff" gives "tiff" and a name with no dot gives "bin".
        val ext = when (fileInfo.mimeType) {
            "application/pdf" -> "pdf"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/jpeg", "image/jpg" -> "jpg"
            else -> fileInfo.fileName.substringAfterLast(".", "bin")
        }
        val dir = File(context.filesDir, "pending_uploads").apply { mkdirs() }
        val dest = File(dir, "${type.name}_${System.currentTimeMillis()}.$ext")
        // Streams the provider content into the new file; use closes both the input stream and the
        // output stream.
        context.contentResolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        return dest
    }

    /**
     * Reads display name and size from the provider's first row. A missing column, row or cursor
     * falls back to a generated document_<millis> name and size 0, and the MIME type comes from
     * the resolver, defaulting to application/octet-stream.
     */
    private suspend fun getFileInfo(uri: Uri): FileInfo = withContext(Dispatchers.IO) {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                val fileName = (if (nameIdx >= 0) cursor.getString(nameIdx) else null)
                    ?: "document_${System.currentTimeMillis()}"
                val fileSize = if (sizeIdx >= 0) cursor.getLong(sizeIdx) else 0L
                val mimeType = context.contentResolver.getType(uri)
                    ?: "application/octet-stream"
                return@withContext FileInfo(fileName, fileSize, mimeType)
            }
        }
        FileInfo(
            fileName = "document_${System.currentTimeMillis()}",
            fileSize = 0L,
            mimeType = context.contentResolver.getType(uri)
                ?: "application/octet-stream"
        )
    }

    /**
     * Returns the URL path without its leading slash and ignores the query, so a path of
     * /docs/a.jpg gives docs/a.jpg. A null or unparsable URL yields null instead of throwing.
     */
    internal fun extractS3Key(url: String?): String? {
        return runCatching { URI(url).path.removePrefix("/") }.getOrNull()
    }

    private fun hasPermission(p: String) =
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Cancels unfinished uploads, then deletes every file left in pending_uploads, including
     * copies from finished uploads, and lets the processor release its own resources.
     */
    override fun onCleared() {
        super.onCleared()
        uploadJobs.values.forEach { if (it.isActive) it.cancel() }
        uploadJobs.clear()
        File(context.filesDir, "pending_uploads").listFiles()?.forEach { it.delete() }
        documentProcessor.cleanup()
    }

    private data class FileInfo(
        val fileName: String,
        val fileSize: Long,
        val mimeType: String
    )

    companion object {
        private const val TAG = "DocumentUploadViewModel"
    }
}

/**
 * Uses signedUrl for fileUrl when present, while localUri keeps the raw URL. Size is fixed at 0
 * and MIME at image/jpeg whatever the file is, and valueOf throws when the type string has no
 * DocumentType constant.
 */
internal fun UserDocumentRecord.toDocumentUpload(): DocumentUpload {
    val docType = DocumentType.valueOf(type)
    return DocumentUpload(
        type = docType,
        fileName = fileName,
        localUri = Uri.parse(fileUrl),
        fileUrl = signedUrl ?: fileUrl,
        fileSize = 0L,
        mimeType = "image/jpeg",
        uploadStatus = UploadStatus.COMPLETED,
        uploadProgress = 100
    )
}
