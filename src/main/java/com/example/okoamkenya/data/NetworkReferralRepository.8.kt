package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.ProfileResponse
import com.example.okoamkenya.network.ReferralApiService
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Referral creation and agent profile lookup. Both run their network work on the
// IO dispatcher and turn responses and failures into Result values.
class NetworkReferralRepository(
    private val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper
) : ReferralRepository {
    override suspend fun createReferral(
        referralCode: String,
        metadata: Map<String, Any>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = tokenManager.getAccessToken() 
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            
            val request = CreateReferralRequest(
                referralCode,
                metadata
            )
            
            val response = apiService.createReferral("Bearer $token", request)
            
            when {
                response.isSuccessful -> Result.success(Unit)
                // A 401 clears everything held by the token manager before reporting
                // SessionExpired. This is checked before the 4xx range.
                response.code() == 401 -> {
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                }
                // This check must stay ahead of the 400..499 range, or a 409 would be reported
                // with the raw error body instead of this message.
                response.code() == 409 -> Result.failure(
                    Exception("You already have an active referral")
                )
                // The server's error body becomes the message, with a fixed fallback when there is
                // none.
                response.code() in 400..499 -> Result.failure(
                    Exception(response.errorBody()?.string() ?: "Failed to create referral")
                )
                else -> Result.failure(NetworkException.ServerError)
            }
        } catch (e: IOException) {
            // IOException is caught before the general Exception so that network failures go
            // through the mapper.
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    override suspend fun getAgentProfileUserById(agentId: String): Result<ProfileResponse> =
        withContext(Dispatchers.IO) {
            try {
                if (!tokenManager.isAuthenticated()) {
                    return@withContext Result.failure(AuthException.Unauthenticated)
                }
                // Here a missing token after a passed auth check means SessionExpired, unlike
                // createReferral, where it means Unauthenticated.
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.SessionExpired)

                val response = apiService.getAgentUserById("Bearer $token", agentId)

                // A 2xx response with a null body is not a success. It falls through to the code
                // check and fails as "Failed to fetch agent user".
                if (response.isSuccessful && response.body() != null) {
                    return@withContext Result.success(response.body()!!)
                }

                when (response.code()) {
                    401 -> {
                        tokenManager.clearAll()
                        Result.failure(AuthException.SessionExpired)
                    }

                    else -> Result.failure(Exception("Failed to fetch agent user"))
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }

    companion object
}
