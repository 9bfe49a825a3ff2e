package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.model.referrals.AgentDashboard
import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.model.referrals.ReferralStatus
import com.example.okoamkenya.network.ReferralApiService
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.LoanApplication

// Fetches the agent dashboard, the user's referrals and the loans of a referred user
// over the network, each run on the IO dispatcher with the same error mapping.
class NetworkReferralRepository(
    private val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper
) : ReferralRepository {

    companion object

    override suspend fun getAgentDashboard(): Result<AgentDashboard> = withContext(Dispatchers.IO) {
        try {
            // With no stored token, no request is sent and the caller gets Unauthenticated.
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.Unauthenticated
                )

            val response = apiService.getAgentDashboard("Bearer $accessToken")

            // A successful response with a null body is treated as a generic failure, not as an
            // expired session.
            if (response.isSuccessful && response.body() != null) {
                val dashboard = response.body()!!.dashboard
                Result.success(dashboard)
            } else if (response.code() == 401) {
                // Clearing all stored tokens on a 401 makes every later call fail fast with
                // Unauthenticated until new tokens are stored.
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else {
                Result.failure(Exception("Failed to fetch dashboard"))
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            // Any other exception, such as a parsing error, keeps only its message.
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    override suspend fun getMyReferrals(status: ReferralStatus?): Result<List<Referral>> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.Unauthenticated
                )

            // A null status is passed on as a null filter value instead of a status name.
            val response = apiService.getMyReferrals("Bearer $accessToken", status?.name)

            if (response.isSuccessful && response.body() != null) {
                val referrals = response.body()!!.referrals
                Result.success(referrals)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else {
                Result.failure(Exception("Failed to fetch referrals"))
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    override suspend fun getReferralLoans(userId: String): Result<List<LoanApplication>> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.Unauthenticated
                )

            val response = apiService.getReferralLoans("Bearer $accessToken", userId)

            if (response.isSuccessful && response.body() != null) {
                val loans = response.body()!!.applications
                Result.success(loans)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else {
                Result.failure(Exception("Failed to fetch loans"))
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

}
