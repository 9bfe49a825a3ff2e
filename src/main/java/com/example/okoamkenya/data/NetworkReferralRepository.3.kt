package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.referrals.AgentReviewRequest
import com.example.okoamkenya.model.referrals.Commission
import com.example.okoamkenya.model.referrals.CommissionStatus
import com.example.okoamkenya.model.referrals.CommissionSummary
import com.example.okoamkenya.network.ReferralApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.LoanApplication
import java.io.IOException

// Network calls that review a loan application and fetch agent commissions and their summary.
class NetworkReferralRepository(
    private val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper
) : ReferralRepository {

    companion object

    override suspend fun reviewLoanApplication(
        applicationId: String,
        review: AgentReviewRequest
    ): Result<LoanApplication> = withContext(Dispatchers.IO) {
        try {
            // A missing token fails with Unauthenticated without making a request.
            val token = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)

            val response = apiService.reviewLoanApplication("Bearer $token", applicationId, review)
            // A success code with a null body falls through: here it ends as ServerError, because
            // 2xx is outside 400..499.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.application)
            } else if (response.code() == 401) {
                // Clearing stored tokens on a 401 makes later calls return Unauthenticated before
                // any request, instead of resending a token the server already rejected.
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() in 400..499) {
                // Other 4xx responses pass the server's error text through, with a fixed message
                // when there is no error body.
                val errorMessage = response.errorBody()?.string() ?: "Failed to review application"
                Result.failure(Exception(errorMessage))
            } else {
                Result.failure(NetworkException.ServerError)
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    override suspend fun getMyCommissions(status: CommissionStatus?): Result<List<Commission>> =
        withContext(Dispatchers.IO) {
            try {
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.Unauthenticated)

                // A null status sends null as the filter; otherwise the enum constant's name is
                // sent.
                val response = apiService.getMyCommissions("Bearer $token", status?.name)
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!.commissions)
                } else if (response.code() == 401) {
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                } else {
                    Result.failure(Exception("Failed to fetch commissions"))
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }

    override suspend fun getCommissionSummary(): Result<CommissionSummary> =
        withContext(Dispatchers.IO) {
            try {
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.Unauthenticated)

                val response = apiService.getCommissionSummary("Bearer $token")
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!.summary)
                } else if (response.code() == 401) {
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                } else {
                    Result.failure(Exception("Failed to fetch commission summary"))
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }
}
