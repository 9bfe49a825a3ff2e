package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.network.ReferralApiService
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Referral repository backed by the network API. Each call runs its network request
// on the IO dispatcher, attaches the stored access token, and turns the response or
// any failure into a Result.
class NetworkReferralRepository(
    private val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper
) : ReferralRepository {

    companion object {}

    override suspend fun suspendAgent(agentId: String, reason: String): Result<AgentProfile> = withContext(Dispatchers.IO) {
        try {
            // With no stored token, no request is sent.
            val token = tokenManager.getAccessToken() ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val request = mapOf("reason" to reason)
            val response = apiService.suspendAgent("Bearer $token", agentId, request)

            // A successful status with a null body does not count as success; it falls through and
            // ends as ServerError.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.profile)
            } else if (response.code() == 401) {
                // Clearing all stored tokens on a 401 makes every later call fail fast as
                // Unauthenticated until a new token is stored.
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() in 400..499) {
                // For other client errors (400-499), the server's error text becomes the failure
                // message, and a missing error body falls back to the fixed text.
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception(errorBody ?: "Failed to suspend agent"))
            } else {
                Result.failure(NetworkException.ServerError)
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    override suspend fun reactivateAgent(agentId: String): Result<AgentProfile> = withContext(Dispatchers.IO) {
        try {
            val token = tokenManager.getAccessToken() ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val response = apiService.reactivateAgent("Bearer $token", agentId)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.profile)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else Result.failure(Exception("Failed to reactivate agent"))
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    override suspend fun updateAgentCommissionRate(agentId: String, newRate: Double): Result<AgentProfile> = withContext(Dispatchers.IO) {
        try {
            val token = tokenManager.getAccessToken() ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val request = mapOf("commissionRate" to newRate)
            val response = apiService.updateCommissionRate("Bearer $token", agentId, request)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.profile)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else Result.failure(Exception("Failed to update commission rate"))
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

}
