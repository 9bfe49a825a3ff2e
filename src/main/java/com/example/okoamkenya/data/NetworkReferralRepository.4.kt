package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.model.referrals.AgentStatus
import com.example.okoamkenya.network.AgentWithUser
import com.example.okoamkenya.network.ReferralApiService
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Referral repository backed by ReferralApiService. The agent calls read the stored access
// token, run the request on the IO dispatcher and map the response or any failure to a Result.
class NetworkReferralRepository(
    private val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper
    ) : ReferralRepository {
        companion object
        override suspend fun getAllAgents(
        status: AgentStatus?
        ): Result<List<AgentWithUser>> = withContext(Dispatchers.IO) {
        try {
            // With no stored token the call returns Unauthenticated without touching the network.
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)

            // The status is sent as the enum constant's name, or as null when no filter is given.
            val response = apiService.getAllAgents(
                authorization = "Bearer $accessToken",
                status = status?.name
            )

            when {
                // A 2xx response with a null body skips this branch and also misses the 401 and
                // 403 checks, so it ends as the generic failure.
                response.isSuccessful && response.body() != null -> {
                    Result.success(response.body()!!.agents)
                }
                response.code() == 401 -> {
                    // A 401 wipes every stored token before reporting SessionExpired, so later
                    // calls fail fast with Unauthenticated and make no request.
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                }
                response.code() == 403 -> {
                    Result.failure(Exception("Access denied. Admin role required."))
                }
                else -> Result.failure(Exception("Failed to fetch agents"))
            }
        } catch (e: IOException) {
            // This catch must stay before the general one, because IOException is also an
            // Exception and would otherwise be wrapped as a plain network error.
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            // Any other exception is rewrapped, keeping only its message text.
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }
    override suspend fun getAgentProfileById(agentId: String): Result<AgentProfile> =
        withContext(Dispatchers.IO) {
            try {
                val accessToken = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.Unauthenticated)
                val response = apiService.getAgentProfile("Bearer $accessToken", agentId)
                when {
                    response.isSuccessful && response.body() != null ->
                        Result.success(response.body()!!.profile)
                    // There is no 403 branch here, so a denied request is reported as the generic
                    // failure.
                    response.code() == 401 -> {
                        tokenManager.clearAll()
                        Result.failure(AuthException.SessionExpired)
                    }
                    else -> Result.failure(Exception("Failed to fetch agent profile"))
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }
    override suspend fun verifyAgent(agentId: String):Result<AgentProfile> = withContext(Dispatchers.IO){
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure((AuthException.Unauthenticated))
            val response = apiService.verifyAgent(
                authorization = "Bearer $accessToken",
                agentId = agentId
            )
            when {
                response.isSuccessful && response.body() != null -> {
                    Result.success(response.body()!!.profile)
                }
                response.code() == 401 -> {
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                }
                response.code() == 403 -> {
                    Result.failure(Exception("Access denied. Admin role required."))
                }
                else -> Result.failure((Exception("Failed to verify agent")))
            }
        }catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }
}
