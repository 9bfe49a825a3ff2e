/*
 * Performs guarantor operations (list, create, update, delete, set primary) against a remote API
 * service. Each public method builds a bearer header from the stored access token, calls the
 * service and unwraps the response body. All of them run inside safeApiCall, so a missing token,
 * an absent body or any thrown exception comes back as a failed Result instead of propagating.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.model.users.guarantors.CreateGuarantorRequest
import com.example.okoamkenya.model.users.guarantors.SavedGuarantor
import com.example.okoamkenya.model.users.guarantors.UpdateGuarantorRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.GuarantorApiService

class NetworkGuarantorRepository(
    private val apiService: GuarantorApiService,
    private val tokenManager: TokenManager
) : GuarantorRepository {

    /**
     * Because this throws inside a safeApiCall block, a missing token yields a "Not authenticated"
     * failure before any request is made.
     */
    private suspend fun getToken(): String {
        val token = tokenManager.getAccessToken() ?: throw Exception("Not authenticated")
        return "Bearer $token"
    }

    override suspend fun getSavedGuarantors(): Result<List<SavedGuarantor>> = safeApiCall {
        // A null body and a null guarantors field both end as the same "Empty response" failure.
        apiService.getGuarantors(getToken()).body()?.guarantors ?: throw Exception("Empty response")
    }

    override suspend fun saveGuarantor(request: CreateGuarantorRequest): Result<SavedGuarantor> = safeApiCall {
        apiService.createGuarantor(getToken(), request).body()?.guarantor ?: throw Exception("Empty response")
    }

    override suspend fun updateGuarantor(id: String, request: UpdateGuarantorRequest): Result<SavedGuarantor> = safeApiCall {
        apiService.updateGuarantor(getToken(), id, request).body()?.guarantor ?: throw Exception("Empty response")
    }

    override suspend fun deleteGuarantor(id: String): Result<Unit> = safeApiCall {
        val resp = apiService.deleteGuarantor(getToken(), id)
        // Deletion looks only at the status, not the body; any successful status gives a success
        // of Unit.
        if (!resp.isSuccessful) throw Exception("Failed to delete guarantor")
    }

    override suspend fun setPrimary(id: String): Result<SavedGuarantor> = safeApiCall {
        apiService.setPrimary(getToken(), id).body()?.guarantor ?: throw Exception("Empty response")
    }

    // Runs the call on the IO dispatcher and wraps any exception in a failed Result.
    private suspend fun <T> safeApiCall(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        try { Result.success(block()) } catch (e: Exception) { Result.failure(e) }
    }
}
