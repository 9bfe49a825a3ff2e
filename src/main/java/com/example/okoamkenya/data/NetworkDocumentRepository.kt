/*
 * Uploads, deletes and looks up loan application documents through LoanApiService, with every call
 * sending the access token from tokenManager as a Bearer header and failing early when no token is
 * stored. An upload copies the content at the URI into a cache file with prepareFileFromUri,
 * checks its size, wraps it in a multipart part and sends it, reporting progress at fixed steps of
 * 0, 25, 50, 75 and 100. Each method returns a Result instead of throwing, and turns caught
 * exceptions into failures. Delete and URL lookup clear all stored tokens when the server answers
 * 401.
 */
package com.example.okoamkenya.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import com.example.okoamkenya.model.loans.documents.UploadStatus
import com.example.okoamkenya.network.LoanApiService
import java.io.File
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The context is used only to read the URI through its content resolver and to reach the cache
 * directory for temporary copies.
 */
class NetworkDocumentRepository(
    private val apiService: LoanApiService,
    private val tokenManager: TokenManager,
    private val context: Context
) : DocumentRepository {

    private companion object {
        /**
         * 5 * 1024 * 1024 gives 5,242,880 bytes, typed Long to compare directly with
         * File.length().
         */
        private const val MAX_FILE_SIZE = 5 * 1024 * 1024L // 5MB bytes
    }

    /**
     * Upload document with progress tracking
     */
        override suspend fun uploadDocument(
            uri: Uri,
            applicationId: String,
            documentType: DocumentType,
            onProgress: (Int) -> Unit
        ): Result<DocumentUpload> {
            return try {
                // The elvis return leaves the function before any progress is reported, so callers
                // see no progress at all when unauthenticated.
                val token = tokenManager.getAccessToken()
                    ?: return Result.failure(Exception("Not authenticated"))

                // Step 1: Prepare file (copy URI to accessible file)
                onProgress(0)
                // Null means the URI could not be opened or the copy threw; both end in the same
                // failure message.
                val file = prepareFileFromUri(uri)
                    ?: return Result.failure(Exception("Failed to read file"))

                // Step 2: Check file size
                if (file.length() > MAX_FILE_SIZE) {
                    // The check is strictly greater than, so a file of exactly 5,242,880 bytes is
                    // accepted and one of 5,242,881 is rejected.
                    return Result.failure(Exception("File size exceeds 5MB limit"))
                }

                onProgress(25)

                // Step 3: Create multipart request, typed by the extension of the original URI path
                val mimeType = when (File(uri.path ?: "").extension.lowercase(Locale.ROOT)) {
                    "jpg", "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    "pdf" -> "application/pdf"
                    "webp" -> "image/webp"
                    else -> "application/octet-stream"
                }
                // The extension comes from the URI path, not the temporary file, so
                // "/docs/ID.JPEG" lowercases to "jpeg" and gives image/jpeg, while a path with no
                // dot has an empty extension and falls to application/octet-stream.
                val requestFile = file.asRequestBody(
                    mimeType.toMediaTypeOrNull()
                )
                // The server receives the form field "file" with the temporary cache name, not the
                // name of the original document.
                val filePart = MultipartBody.Part.createFormData(
                    "file",
                    file.name,
                    requestFile
                )

                // These progress values are fixed milestones, not byte counts; 50 is reported
                // before the network call suspends.
                onProgress(50)

                // Step 4: Upload document
                val response = apiService.uploadDocument(
                    token = "Bearer $token",
                    file = filePart,
                    applicationId = applicationId,
                    documentType = documentType.name
                )

                onProgress(75)

                // The body is checked for null first, so the following non-null assertion holds.
                if (response.isSuccessful && response.body() != null) {
                    val documentData = response.body()!!.document

                    onProgress(100)

                    // Clean up temporary file
                    file.delete()

                    // The server's file size is converted with toLong, and the status and progress
                    // are set to their final values here.
                    val document = DocumentUpload(
                        type = documentType,
                        fileUrl = documentData.url,
                        fileName = documentData.fileName,
                        fileSize = documentData.fileSize.toLong(),
                        mimeType = documentData.mimeType,
                        uploadStatus = UploadStatus.COMPLETED,
                        uploadProgress = 100
                    )

                    Result.success(document)
                } else {
                    // The temporary copy is removed on a server rejection as well as on success.
                    file.delete()
                    // The server's error body text becomes the failure message when present,
                    // otherwise a generic one.
                    val errorMsg = response.errorBody()?.string() ?: "Upload failed"
                    Log.e("DocumentUpload", "Upload failed: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }

            } catch (e: Exception) {
                // Any exception thrown while copying metadata, building the request or calling the
                // API ends here, and progress stays at the last reported value.
                Log.e("DocumentUpload", "Upload error", e)
                Result.failure(e)
            }
        }

        /**
         * Copies the content at the given URI into a temporary cache file
         */
        private fun prepareFileFromUri(uri: Uri): File? {
            return try {
                // openInputStream can return null, in which case no temporary file is created.
                val inputStream = context.contentResolver.openInputStream(uri)
                    ?: return null

                // Create temporary file
                val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")

                // Copy stream to file
                tempFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }

                // The caller owns this file and must delete it once the upload finishes.
                tempFile
            } catch (e: Exception) {
                Log.e("DocumentUpload", "Failed to prepare file", e)
                null
            }
        }

        /**
         * Delete document from server
         */
        override suspend fun deleteDocument(
            key: String,
            applicationId: String
        ): Result<Unit> {
            return try {
                val token = tokenManager.getAccessToken()
                    ?: return Result.failure(Exception("Not authenticated"))

                // The inner try converts failures of the API call itself, while the outer one
                // covers token retrieval; both produce the same "Network error" message.
                try {
                    val response = apiService.deleteDocument(
                        token = "Bearer $token",
                        key = key,
                        applicationId = applicationId
                    )

                    if (response.isSuccessful) {
                        Result.success(Unit)
                    } else if (response.code() == 401) {
                        // A 401 clears every stored token, so the next call fails with "Not
                        // authenticated" until the user logs in again.
                        tokenManager.clearAll()
                        Result.failure(Exception("Session expired. Please login again."))
                    } else {
                        // Other error codes give a fixed message and the error body is not read.
                        Result.failure(Exception("Failed to delete document"))
                    }
                } catch (e: Exception) {
                    Result.failure(Exception("Network error: ${e.message}"))
                }

            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }

        /**
         * Get document URL
         */
        override suspend fun getDocumentUrl(
            key: String,
            applicationId: String
        ): Result<String> {
            return try {
                val token = tokenManager.getAccessToken()
                    ?: return Result.failure(Exception("Not authenticated"))

                try {
                    // The key is passed as keyOrUrl, so the server resolves either form to a URL.
                    val response = apiService.getDocumentUrl(
                        token = "Bearer $token",
                        keyOrUrl = key,
                        applicationId = applicationId
                    )

                    if (response.isSuccessful && response.body() != null) {
                        Result.success(response.body()!!.url)
                    } else if (response.code() == 401) {
                        tokenManager.clearAll()
                        Result.failure(Exception("Session expired. Please login again."))
                    } else {
                        // The server's error text is preferred over the default message and also
                        // logged.
                        val errorMsg = response.errorBody()?.string()
                            ?: "Failed to get document URL"
                        Log.e("DocumentRepository", "Failed to get URL: $errorMsg")
                        Result.failure(Exception(errorMsg))
                    }
                } catch (e: Exception) {
                    Log.e("DocumentRepository", "Get URL error", e)
                    Result.failure(Exception("Network error: ${e.message}"))
                }

            } catch (e: Exception) {
                Log.e("DocumentRepository", "Get URL error", e)
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }
}
