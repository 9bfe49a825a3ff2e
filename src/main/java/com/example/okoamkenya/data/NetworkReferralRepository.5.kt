package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.referrals.Commission
import com.example.okoamkenya.model.referrals.PayCommissionRequest
import com.example.okoamkenya.network.ReferralApiService
import com.example.okoamkenya.network.UnpaidCommissionsResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkReferralRepository(
    val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    val exceptionMapper: ExceptionMapper
) : ReferralRepository {

    companion object

    /**
     * Get all unpaid commissions
     * Requires admin authentication
     */
    override suspend fun getUnpaidCommissions(agentId: String): Result<UnpaidCommissionsResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Get auth token
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.Unauthenticated)

                // Make API call with auth token
                val response = apiService.getUnpaidCommissions(
                    "Bearer $token",
                    agentId
                )

                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!)
                } else {
                    // A successful status with an empty body also ends up here and falls to the
                    // generic failure.
                    when (response.code()) {
                        401 -> {
                            // Clearing every stored token on a 401 makes later calls fail with
                            // Unauthenticated until the user signs in again.
                            tokenManager.clearAll()
                            Result.failure(AuthException.SessionExpired)
                        }
                        403 -> Result.failure(Exception("Access denied. Admin role required."))
                        else -> {
                            Result.failure(
                                Exception("Failed to fetch unpaid commissions")
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                // This catch must stay above the generic one because IOException is a subclass of
                // Exception and would otherwise never reach the mapper.
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }
    }

    /**
     * Pay agent commission
     * Returns the updated commission
     */
    override suspend fun payCommission(
        commissionId: String,
        paymentReference: String,
        paymentMethod: String
    ): Result<Commission> {
        return withContext(Dispatchers.IO) {
            try {
                // Get auth token
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.Unauthenticated)

                // Create request body
                val request = PayCommissionRequest(
                    paymentReference,
                    paymentMethod
                )

                // Make API call with auth token
                val response = apiService.payCommission(
                    "Bearer $token",
                    commissionId,
                    request
                )

                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!.commission)
                } else {
                    // The branches are tried in order, so 401 and 403 are handled before the wider
                    // 400..499 range. A 2xx response with no body reaches the last branch and is
                    // reported as a server error.
                    when (response.code()) {
                        401 -> {
                            tokenManager.clearAll()
                            Result.failure(AuthException.SessionExpired)
                        }
                        403 -> Result.failure(Exception("Access denied. Admin role required."))
                        in 400..499 -> {
                            // The raw error body text becomes the failure message as it is. If
                            // there is no body, a fixed message is used instead.
                            val errorBody = response.errorBody()?.string()
                            Result.failure(Exception(errorBody ?: "Failed to pay commission"))
                        }
                        else -> Result.failure(NetworkException.ServerError)
                    }
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }
    }

}
