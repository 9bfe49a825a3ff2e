package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.model.referrals.CreatedAgent
import com.example.okoamkenya.network.PromoteToAgentRequest
import com.example.okoamkenya.network.ReferralApiService
import com.example.okoamkenya.model.referrals.CreateAgentRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Referral calls against the API, each returning Result instead of throwing. Every call needs a
 * stored access token sent as a Bearer header, and any 401 clears stored tokens.
 */
class NetworkReferralRepository constructor(
    private val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper = ExceptionMapper(),
) : ReferralRepository {

    override suspend fun deactivateAgent(agentId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // With no token, the request is never sent and the call fails as Unauthenticated.
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val response = apiService.deactivateAgent("Bearer $accessToken", agentId)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() in 400..499) {
                // The raw error body becomes the message. An IOException while reading it is
                // caught below.
                val errorMsg = response.errorBody()?.string() ?: "Failed to deactivate agent"
                Result.failure(Exception(errorMsg))
            } else {
                Result.failure(NetworkException.ServerError)
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }
    
    override suspend fun createAgent(request: CreateAgentRequest): Result<CreatedAgent> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val response = apiService.createAgent("Bearer $accessToken", request)
            // A 2xx with no body matches none of the branches below and ends as ServerError.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.agent)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() == 403) {
                Result.failure(Exception("Access denied. Admin role required."))
            } else if (response.code() in 400..499) {
                val errorMsg = response.errorBody()?.string() ?: "Failed to create agent"
                Result.failure(Exception(errorMsg))
            } else {
                Result.failure(NetworkException.ServerError)
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }
    
    override suspend fun promoteUserToAgent(
        userId: String,
        request: PromoteToAgentRequest
    ): Result<AgentProfile> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val response = apiService.promoteUserToAgent("Bearer $accessToken", userId, request)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.profile)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() == 403) {
                Result.failure(Exception("Access denied. Admin role required."))
            } else if (response.code() in 400..499) {
                val errorMsg = response.errorBody()?.string() ?: "Failed to promote user to agent"
                Result.failure(Exception(errorMsg))
            } else {
                Result.failure(NetworkException.ServerError)
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }
    
    companion object
}
