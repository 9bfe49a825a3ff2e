/*
 * Implements the document repository over the loan API. Every public call first reads an access
 * token, fails with "Not authenticated" when none is stored, and otherwise sends it as a Bearer
 * header. Uploading copies the chosen content into a cache temp file through prepareFileFromUri
 * and wraps it as a multipart "file" part tagged with the document type's enum name. Errors come
 * back as Result failures rather than being thrown, except that the by-user lookup turns them into
 * an empty successful response.
 */
package com.example.okoamkenya.data

import android.content.Context
import android.net.Uri
import android.util.Log

import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import com.example.okoamkenya.model.loans.documents.UserDocumentResponse
import com.example.okoamkenya.model.loans.documents.UserDocumentsResponse
import com.example.okoamkenya.network.LoanApiService

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class NetworkUserDocumentRepository(
    private val apiService: LoanApiService,
    private val tokenManager: TokenManager,
    private val context: Context
) : UserDocumentRepository {

    /**
     * Progress goes 0, 25, 50, 75 and reaches 100 only when the response succeeds with a body. A
     * failed upload stops at 75, an unreadable file stops at 0, and a missing token reports
     * nothing.
     */
    override suspend fun uploadUserDocument(
        uri: Uri,
        documentType: UserDocumentType,
        onProgress: (Int) -> Unit
    ): Result<UserDocumentRecord> {
        return try {
            val token = tokenManager.getAccessToken()
                ?: return Result.failure(Exception("Not authenticated"))

            onProgress(0)

            val file = prepareFileFromUri(uri)
                ?: return Result.failure(Exception("Failed to read file"))

            onProgress(25)

            // When the resolver cannot name the type, the part is sent as image/jpeg. The temp
            // file name always ends in .jpg, whatever the real type.
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
            val requestFile = file.asRequestBody(mimeType.toMediaTypeOrNull())
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)

            onProgress(50)

            val response = apiService.uploadUserDocument(
                "Bearer $token",
                filePart,
                documentType.name
            )

            onProgress(75)

            // The temp file is deleted on both a successful and a failed HTTP response. When the
            // server sends an error body, its text becomes the failure message.
            if (response.isSuccessful && response.body() != null) {
                onProgress(100)
                file.delete()
                Result.success(response.body()!!.document)
            } else {
                file.delete()
                Result.failure(Exception(response.errorBody()?.string() ?: "Upload failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deleteUserDocument(documentType: UserDocumentType): Result<Unit> {
        return try {
            val token = tokenManager.getAccessToken()
                ?: return Result.failure(Exception("Not authenticated"))

            val response = apiService.deleteUserDocument("Bearer $token", documentType.name)

            if (response.isSuccessful) {
                Result.success(Unit)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(Exception("Session expired. Please log in again."))
            } else {
                Result.failure(Exception(response.errorBody()?.string() ?: "Delete failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getMyDocuments(): Result<List<UserDocumentRecord>> {
        return try {
            val token = tokenManager.getAccessToken()
                ?: return Result.failure(Exception("Not authenticated"))

            val response = apiService.getMyUserDocuments("Bearer $token")

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.documents)
            } else {
                Result.failure(Exception("Failed to fetch documents"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Copies the URI's content into a millisecond-stamped file in the app cache directory, and use
     * closes both streams. A null stream or any copy error yields null, which the upload reports
     * as "Failed to read file".
     */
    private fun prepareFileFromUri(uri: Uri): File? {
        return try {
            val inputStream: InputStream = context.contentResolver.openInputStream(uri) ?: return null
            val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
            inputStream.use { input ->
                FileOutputStream(tempFile).use { outputStream ->
                    input.copyTo(outputStream)
                }
            }
            tempFile
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun getUserDocumentsByUserId(userId: String): Result<UserDocumentsResponse> {
        return try {
            val token = tokenManager.getAccessToken()
                ?: return Result.failure(Exception("Not authenticated"))

            val response = apiService.getUserDocuments("Bearer $token", userId)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // A failed or bodiless response still counts as success, carrying a false flag and
                // two empty lists, so callers see no documents instead of an error. A thrown
                // exception is logged and handled the same way, and only a missing token produces
                // a failure.
                Result.success(UserDocumentsResponse(false, emptyList(), emptyList()))
            }
        } catch (e: Exception) {
            Log.w("UserDocumentRepo", "Failed to fetch docs for user $userId: ${e.message}")
            Result.success(UserDocumentsResponse(false, emptyList(), emptyList()))
        }
    }
}
