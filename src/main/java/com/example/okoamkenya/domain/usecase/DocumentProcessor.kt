/*
 * Turns one captured image or PDF for a document slot into a ProcessResult. Images are
 * quality-checked by the validator and ID fronts and backs are cross-checked before the file is
 * uploaded, while PDFs are uploaded directly. process and processPdf are the entry points; both
 * run on the IO dispatcher and turn thrown exceptions into error results. ID details from accepted
 * fronts are kept in an in-memory map keyed by application and type and also written to
 * IDInfoCache, so a later back upload can be checked against them. warmCache refills that map for
 * an existing application, and cleanup empties it and releases the validator.
 */
package com.example.okoamkenya.domain.usecase

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.DocumentRepository
import com.example.okoamkenya.data.UserDocumentStore
import com.example.okoamkenya.data.UserDocumentType
import com.example.okoamkenya.model.loans.documents.DocumentRequirement
import com.example.okoamkenya.model.loans.documents.DocumentRequirementFactory
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import com.example.okoamkenya.model.loans.documents.DocumentValidationResult
import com.example.okoamkenya.model.loans.documents.UploadStatus
import com.example.okoamkenya.model.loans.documents.idinfo.ExtractedIDInfo
import com.example.okoamkenya.model.loans.documents.idinfo.GuarantorVerificationInfo
import com.example.okoamkenya.model.loans.documents.idinfo.IDVerificationResult
import com.example.okoamkenya.model.loans.documents.idinfo.IDVerificationService
import com.example.okoamkenya.model.loans.documents.idinfo.UserProfile
import com.example.okoamkenya.model.loans.documents.idinfo.toUserProfile
import com.example.okoamkenya.ui.documents.IDInfoCache
import com.example.okoamkenya.ui.documents.isBackSide
import com.example.okoamkenya.ui.documents.isUserLevel
import com.example.okoamkenya.ui.documents.pairedFrontType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.DocumentValidator

/**
 * Handles: validate → ID-cross-verify → upload for a single document slot.
 *
 * For user-level docs : delegates to UserDocumentStore.
 * For application-level docs (everything else) : delegates to DocumentRepository.
 */
class DocumentProcessor(
    private val documentValidator: DocumentValidator,
    private val verificationService:    IDVerificationService,
    private val authRepository:         AuthRepository,
    private val userDocumentStore:      UserDocumentStore,
    private val documentRepository:     DocumentRepository,
    private val loanRepository:         AdminLoanRepository,
    private val idInfoCache:            IDInfoCache,
    private val context:                Context
) {
    /**
     * In-memory ID details keyed by cacheKey, e.g. "abc_NATIONAL_ID_FRONT". It is filled by
     * saveInfo and by disk hits in getStoredInfo and emptied only by cleanup.
     */
    private val runtimeCache = mutableMapOf<String, ExtractedIDInfo>()

    companion object {
        private const val TAG           = "DocumentProcessor"
        // fetchGuarantorInfo treats this id as having no guarantor record and never queries the
        // loan repository for it.
        const val APPLY_FLOW_ID         = "apply_flow"
    }

    /**
     * ValidationError covers missing files, low quality, identity mismatches and any exception
     * thrown inside process. UploadError covers storage failures and any exception thrown inside
     * processPdf.
     */
    sealed class ProcessResult {
        data class Success(val record: DocumentUpload) : ProcessResult()
        data class ValidationError(val message: String) : ProcessResult()
        data class UploadError(val message: String) : ProcessResult()
    }

    // ── Warm Cache ────────────────────────────────────────────────────────────
    // Pre-populates runtimeCache for the ID front: uses the disk cache if it
    // holds a name, otherwise downloads the uploaded front and re-runs validation.

    suspend fun warmCache(
        applicationId      : String,
        uploadedDocuments  : List<DocumentUpload>
    ) = withContext(Dispatchers.IO) {
        // Only a completed NATIONAL_ID_FRONT is warmed here. Guarantor front data is left to
        // getStoredInfo's disk lookup or reconstruction.
        val frontDoc = uploadedDocuments
            .firstOrNull {
                it.type == DocumentType.NATIONAL_ID_FRONT &&
                        it.uploadStatus == UploadStatus.COMPLETED
            } ?: return@withContext

        val cacheKey = cacheKey(DocumentType.NATIONAL_ID_FRONT, applicationId)
        // Already warm, so the disk read and the network download are both skipped.
        if (runtimeCache[cacheKey] != null) return@withContext

        val diskInfo = idInfoCache.getIDInfo(applicationId, DocumentType.NATIONAL_ID_FRONT)
        // A disk entry without a usable name is not cached; control falls through to the re-OCR
        // path instead.
        if (diskInfo != null && !diskInfo.fullName.isNullOrBlank()) {
            runtimeCache[cacheKey] = diskInfo
            return@withContext
        }

        val fileUrl  = frontDoc.fileUrl ?: return@withContext
        // If the URL is missing or the download fails, the cache stays cold. getStoredInfo can
        // still rebuild the front from the profile later.
        val tmpFile  = downloadToFile(fileUrl, "reocr_front") ?: return@withContext
        try {
            val tmpUri   = Uri.fromFile(tmpFile)
            val req      = DocumentRequirementFactory.getRequirementForType(
                DocumentType.NATIONAL_ID_FRONT
            )
            // Validation is rerun only to recover extractedIDInfo. isValid is not checked and no
            // profile verification is repeated, so a low-quality image can still supply a name.
            val rerunRes = documentValidator.validateDocument(tmpUri, req)
            val recovered = rerunRes.extractedIDInfo
            if (recovered != null && !recovered.fullName.isNullOrBlank()) {
                // Writing through saveInfo also fills the disk cache, so the next warmCache can
                // stop at the disk branch.
                saveInfo(DocumentType.NATIONAL_ID_FRONT, applicationId, recovered)
                Log.d(TAG, "Re-OCR success — name: ${recovered.fullName}")
            }
        } finally {
            // The finally block removes the temp file even if the validator throws; that exception
            // still propagates out of warmCache.
            tmpFile.delete()
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    fun cleanup() {
        // Only the in-memory map is cleared. Entries in IDInfoCache, including reconstructed ones,
        // survive.
        runtimeCache.clear()
        documentValidator.cleanup()
    }

    // ── Image Processing ──────────────────────────────────────────────────────

    suspend fun process(
        file: File,
        type: DocumentType,
        applicationId: String,
        onProgress: (Int) -> Unit = {}
    ): ProcessResult = withContext(Dispatchers.IO) {
        try {
            // Rejects a zero-length capture before the validator is invoked.
            if (!file.exists() || file.length() == 0L)
                return@withContext ProcessResult.ValidationError(
                    "Captured file is empty or missing."
                )

            val uri         = Uri.fromFile(file)
            val requirement = DocumentRequirementFactory.getRequirementForType(type)

            // A back side cannot be checked without its front's details, so this lookup happens
            // before any validation of the back.
            if (type.isBackSide()) {
                val frontType = type.pairedFrontType()
                // Lookup order is memory, then disk, then reconstruction. Reconstruction exists
                // only for the national and guarantor fronts; any other type yields null here.
                val frontInfo = getStoredInfo(frontType, applicationId)
                    ?: return@withContext ProcessResult.ValidationError(
                        "Could not load ${frontType.displayName} data for verification.\n" +
                                "Delete it and re-upload before uploading the back."
                    )
                // Passing frontInfo is what makes frontInfoForBack non-null inside
                // runVerification's back-side branch.
                validateAndUpload(file, uri, type, requirement, applicationId, onProgress, frontInfo)
            } else {
                validateAndUpload(file, uri, type, requirement, applicationId, onProgress)
            }

        } catch (e: Exception) {
            // Every exception, including ones raised during upload, is reported as a
            // ValidationError.
            file.delete()
            ProcessResult.ValidationError(e.message ?: "Unexpected error during processing.")
        }
    }

    // ── PDF Processing ────────────────────────────────────────────────────────

    suspend fun processPdf(
        file: File,
        fileName: String,
        type: DocumentType,
        applicationId: String,
        onProgress: (Int) -> Unit = {}
    ): ProcessResult = withContext(Dispatchers.IO) {
        try {
            val uri      = Uri.fromFile(file)
            // The size is read before upload, because the file is deleted right afterwards.
            val fileSize = file.length()

            // PDFs skip the validator and all identity checks; no ID details are extracted or
            // cached for them.
            val result = uploadToEndpoint(
                uri, fileName, fileSize, "application/pdf",
                type, applicationId, onProgress
            )
            file.delete()
            result

        } catch (e: Exception) {
            file.delete()
            ProcessResult.UploadError(e.message ?: "PDF upload failed.")
        }
    }

    // ── Shared Image Path ─────────────────────────────────────────────────────

    private suspend fun validateAndUpload(
        file: File,
        uri: Uri,
        type: DocumentType,
        requirement: DocumentRequirement,
        applicationId: String,
        onProgress: (Int) -> Unit,
        frontInfoForBack: ExtractedIDInfo? = null
    ): ProcessResult {

        // The quality check must come first: runVerification reads extractedIDInfo from this same
        // result.
        val validationResult = documentValidator.validateDocument(uri, requirement)
        if (!validationResult.isValid) {
            file.delete()
            return ProcessResult.ValidationError(buildQualityMessage(validationResult))
        }

        // Null means pass; a non-null string is the user-facing reason for rejection.
        val verError = runVerification(type, validationResult, applicationId, frontInfoForBack)
        if (verError != null) {
            file.delete()
            return ProcessResult.ValidationError(verError)
        }

        // The MIME type is fixed to image/jpeg for every image path. The arguments, including
        // file.length(), are evaluated before the call, so deleting the file in also is safe
        // whether the upload succeeded or failed.
        return uploadToEndpoint(
            uri         = uri,
            fileName    = file.name,
            fileSize    = file.length(),
            mimeType    = "image/jpeg",
            type        = type,
            applicationId = applicationId,
            onProgress  = onProgress
        ).also { file.delete() }
    }

    // ── Verification Logic ────────────────────────────────────────────────────

    private suspend fun runVerification(
        type: DocumentType,
        validation: DocumentValidationResult,
        applicationId: String,
        frontInfoForBack: ExtractedIDInfo?
    ): String? {
        return when (type) {

        // The user's own ID front is compared with their account profile. Only a match saves the
        // extracted details for the later back check.
        DocumentType.NATIONAL_ID_FRONT -> {
            val extracted = validation.extractedIDInfo
                ?: return "Could not extract ID details. Retake with a clearer image."
            // If the profile cannot be loaded, the capture is rejected before verification runs.
            val profile = authRepository.getProfile().getOrNull()
                ?: return "Failed to load your profile."
            verificationService.verifyUserID(
                extractedInfo = extracted,
                userProfile   = profile.toUserProfile()
            ).let { result ->
                if (!result.isMatch) buildVerificationMessage(result, "Your ID")
                else { saveInfo(type, applicationId, extracted); null }
            }
        }

        // A guarantor front is compared with the guarantor on the loan application. With
        // APPLY_FLOW_ID, fetchGuarantorInfo returns null, so this branch always returns the
        // not-found message.
        DocumentType.GUARANTOR_ID_FRONT -> {
            val extracted = validation.extractedIDInfo
                ?: return "Could not extract guarantor ID details. Retake with a clearer image."
            val guarantorInfo = fetchGuarantorInfo(applicationId)
                ?: return "Guarantor information not found. Add guarantor details first."
            verificationService.verifyGuarantorID(
                extractedInfo         = extracted,
                guarantorInfo         = guarantorInfo
            ).let { result ->
                if (!result.isMatch) buildVerificationMessage(result, "Guarantor ID")
                else { saveInfo(type, applicationId, extracted); null }
            }
        }

        // Both back types share this logic. A missing extraction is replaced by a default
        // ExtractedIDInfo, so the checks below run on its defaults.
        DocumentType.NATIONAL_ID_BACK,
        DocumentType.GUARANTOR_ID_BACK -> {
            val extractedBack = validation.extractedIDInfo
                ?: ExtractedIDInfo()

            // ── Confidence 0 means the back was not recognised as a Kenyan ID
            if (extractedBack.confidence == 0f) {
                Log.e(TAG, "Back blocked in verifier — confidence 0, not a valid Kenyan ID")
                // A local result is built so the rejection uses the same formatter, e.g. "ID Back
                // verification failed (0% match)" followed by the single issue.
                return IDVerificationResult(
                    false,
                    0f,
                    listOf("This does not appear to be a valid Kenyan ID back side.\nPlease photograph the back of your ID card."),
                    extractedBack
                ).let { r -> buildVerificationMessage(r, "ID Back") }
            }

            // '<' characters are turned into spaces before the blank test, so a name made only of
            // "<<<" counts as unreadable.
            val backHasName = !extractedBack.fullName
                ?.replace("<", " ")
                ?.trim()
                .isNullOrBlank()

            // process always supplies front info for back types, so this holds whenever
            // runVerification is reached through process.
            val frontIDInfo = frontInfoForBack!!
            val frontHasName = !frontIDInfo.fullName?.trim().isNullOrBlank()

            // With both names present, the back is verified against a profile built from the
            // front's id number, name and birth date; the remaining fields are null. Guarantor
            // backs also go through verifyUserID, and the label "ID Back" is used for both.
            if (backHasName && frontHasName) {
                // ── Both names readable — verify back against front ───────────
                verificationService.verifyUserID(
                    extractedInfo = extractedBack,
                    userProfile   = UserProfile(
                        frontIDInfo.idNumber,
                        frontIDInfo.fullName,
                        frontIDInfo.dateOfBirth,
                        null,
                        null
                    ),
                    isBackSide  = true,
                    frontIDInfo = frontIDInfo
                ).let { result ->
                    if (!result.isMatch) buildVerificationMessage(result, "ID Back")
                    else null   // both readable + match → fully confirmed
                }
            } else {
                // ── Name unreadable on front or back — admin decides
                Log.w(TAG, "Back name unreadable but ID confirmed " +
                        "(confidence=${extractedBack.confidence}) — deferring to admin")
                // If either name is missing, the back passes without comparison. The only
                // condition already enforced is a non-zero confidence.
                null   // null = pass
            }
        }

        else -> null
        }
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    private suspend fun uploadToEndpoint(
        uri: Uri,
        fileName: String,
        fileSize: Long,
        mimeType: String,
        type: DocumentType,
        applicationId: String,
        onProgress: (Int) -> Unit
    ): ProcessResult {

        // UserDocumentType.valueOf needs a constant with the same name as the DocumentType;
        // otherwise it throws, and the caller's catch turns that into an error result.
        val result = if (type.isUserLevel()) {
            // ── User-level: stored via UserDocumentStore ──────────────────────
            val userDocType = UserDocumentType.valueOf(type.name)
            // applicationId is not used for user-level documents. The returned URL prefers
            // signedUrl and falls back to fileUrl.
            userDocumentStore.upload(
                uri        = uri,
                type       = userDocType,
                onProgress = onProgress
            ).map { uploaded ->
                // Map UserDocumentRecord → DocumentUpload so UI stays unchanged
                DocumentUpload(
                    type         = type,
                    fileName     = uploaded.fileName,
                    localUri     = uri,
                    fileUrl      = uploaded.signedUrl ?: uploaded.fileUrl,
                    fileSize     = fileSize,
                    mimeType     = mimeType,
                    uploadStatus = UploadStatus.COMPLETED,
                    uploadProgress = 100
                )
            }

        } else {
            // ── Application-level: stored via DocumentRepository ──────────────
            documentRepository.uploadDocument(
                uri           = uri,
                applicationId = applicationId,
                documentType  = type,
                onProgress    = onProgress
            )
        }

        // Both storage paths return a Result, so success and failure are mapped to ProcessResult
        // in one place.
        return result.fold(
            onSuccess = { record -> ProcessResult.Success(record) },
            onFailure = { e -> ProcessResult.UploadError(e.message ?: "Upload failed.") }
        )
    }

    // ── Cache & Reconstruction ────────────────────────────────────────────────

    private fun cacheKey(type: DocumentType, applicationId: String) =
        "${applicationId}_${type.name}"

    /**
     * Writes both layers, so later lookups survive cleanup through the disk cache. Callers are
     * accepted fronts, reconstructions and the warmCache re-OCR.
     */
    private fun saveInfo(type: DocumentType, applicationId: String, info: ExtractedIDInfo) {
        runtimeCache[cacheKey(type, applicationId)] = info
        idInfoCache.saveIDInfo(applicationId, type, info)
    }

    private suspend fun getStoredInfo(
        type          : DocumentType,
        applicationId : String
    ): ExtractedIDInfo? {
        // A hit in memory returns immediately without any disk or network work.
        runtimeCache[cacheKey(type, applicationId)]?.let { return it }
        // A disk hit is copied into memory so later calls stop at the first lookup.
        idInfoCache.getIDInfo(applicationId, type)?.let {
            runtimeCache[cacheKey(type, applicationId)] = it
            return it
        }
        return when (type) {
            DocumentType.NATIONAL_ID_FRONT  -> reconstructFromProfile(applicationId)
            DocumentType.GUARANTOR_ID_FRONT -> reconstructFromGuarantor(applicationId)
            else -> null
        }
    }

    /**
     * Builds front details from the account profile with confidence 1f. Saving them means later
     * lookups return this entry without refetching the profile.
     */
    private suspend fun reconstructFromProfile(applicationId: String): ExtractedIDInfo? {
        val profile = authRepository.getProfile().getOrNull() ?: return null
        return ExtractedIDInfo(
            idNumber    = profile.nationalId,
            fullName    = profile.fullName,
            dateOfBirth = profile.dateOfBirth,
            confidence  = 1f,
            rawText     = ""
        ).also { saveInfo(DocumentType.NATIONAL_ID_FRONT, applicationId, it) }
    }

    /**
     * Same as the profile rebuild, but the guarantor record supplies no date of birth, so that
     * field keeps its default.
     */
    private suspend fun reconstructFromGuarantor(applicationId: String): ExtractedIDInfo? {
        val info = fetchGuarantorInfo(applicationId) ?: return null
        return ExtractedIDInfo(
            idNumber   = info.nationalId,
            fullName   = info.name,
            confidence = 1f,
            rawText    = ""
        ).also { saveInfo(DocumentType.GUARANTOR_ID_FRONT, applicationId, it) }
    }

    private suspend fun fetchGuarantorInfo(
        applicationId: String
    ): GuarantorVerificationInfo? {
        // Checked before the repository call, so no lookup is attempted for the apply-flow id.
        if (applicationId == APPLY_FLOW_ID) return null
        return loanRepository.getApplication(applicationId)
            .getOrNull()
            ?.guarantor
            ?.let { g ->
                GuarantorVerificationInfo(
                    name           = g.name,
                    nationalId     = g.nationalId,
                    phone          = g.phone,
                    relationship   = g.relationship
                )
            }
    }

    // ── Download Helper ───────────────────────────────────────────────────────

    private fun downloadToFile(url: String, prefix: String): File? = try {
        // A new client is created on every call, and the request runs synchronously on the
        // caller's IO thread.
        val client   = OkHttpClient()
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        // Any non-success HTTP status yields null, and warmCache then stops.
        if (!response.isSuccessful) null
        else {
            // The whole body is held in memory and then written to a cache-dir file named with the
            // prefix and current millis, e.g. reocr_front_1700000000000.jpg.
            val bytes = response.body?.bytes() ?: return null
            File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.jpg")
                .apply { writeBytes(bytes) }
        }
    } catch (e: Exception) {
        // Network or IO errors are logged and reported as null rather than thrown.
        Log.e(TAG, "downloadToFile failed", e)
        null
    }

    // ── Error Message Builders ────────────────────────────────────────────────

    private fun buildQualityMessage(r: DocumentValidationResult) = buildString {
        // The score is shown out of 100, e.g. "Document quality too low (42/100)", followed by one
        // bullet per issue.
        append("Document quality too low (${r.qualityScore}/100)")
        if (r.issues.isNotEmpty()) {
            append("\n\nIssues:")
            r.issues.forEach { append("\n• $it") }
        }
    }

    private fun buildVerificationMessage(r: IDVerificationResult, label: String) = buildString {
        // matchScore is scaled by 100 and truncated, so 0.876 is shown as 87%.
        append("$label verification failed (${(r.matchScore * 100).toInt()}% match)")
        if (r.errors.isNotEmpty()) {
            append("\n\nIssues:")
            r.errors.forEach { append("\n• $it") }
        }
    }
}
