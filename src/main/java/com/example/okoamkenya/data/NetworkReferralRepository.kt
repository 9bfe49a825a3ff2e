/*
 * Implements ReferralRepository on top of ReferralApiService. It covers referral-code checks, the
 * signed-in agent's profile, dashboard, referrals, loans and commissions, and admin actions on
 * agents and commission payouts. Each method switches to Dispatchers.IO and, all but
 * validateReferralCode, reads the access token from TokenManager and sends it as "Bearer <token>"
 * in one API call. The HTTP response becomes a Result: a successful response with a body gives a
 * value, and the status code picks the failure. TokenManager is the only shared state, and a 401
 * from any token-based call runs clearAll on it.
 */
package com.example.okoamkenya.data

import android.util.Log
import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.ProfileResponse
import com.example.okoamkenya.model.referrals.AgentDashboard
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.model.referrals.AgentReviewRequest
import com.example.okoamkenya.model.referrals.AgentStatus
import com.example.okoamkenya.model.referrals.Commission
import com.example.okoamkenya.model.referrals.CommissionStatus
import com.example.okoamkenya.model.referrals.CommissionSummary
import com.example.okoamkenya.model.referrals.CreateAgentRequest
import com.example.okoamkenya.model.referrals.CreatedAgent
import com.example.okoamkenya.model.referrals.PayCommissionRequest
import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.model.referrals.ReferralStatus
import com.example.okoamkenya.model.referrals.UpdateAgentProfileRequest
import com.example.okoamkenya.model.referrals.ValidateReferralCodeRequest
import com.example.okoamkenya.model.referrals.ValidatedAgent
import com.example.okoamkenya.network.AgentWithUser
import com.example.okoamkenya.network.PromoteToAgentRequest
import com.example.okoamkenya.network.ReferralApiService
import com.example.okoamkenya.network.UnpaidCommissionsResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.LoanApplication

/**
 * Wraps each referral API call in a Result on Dispatchers.IO, turning HTTP error codes and thrown
 * exceptions into failures for the caller. Every call needs a stored access token sent as a
 * Bearer header, and any 401 clears stored tokens.
 */
class NetworkReferralRepository(
    val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    val exceptionMapper: ExceptionMapper = ExceptionMapper()
) : ReferralRepository {

    companion object {
        /**
         * Log tag for the android.util.Log calls, which appear only in the first three methods
         * below.
         */
        private const val TAG = "ReferralRepository"
    }

    /**
     * Checks a referral code with the server and returns the ValidatedAgent from the body. It
     * never reads TokenManager, so no Authorization header is built or sent.
     */
    override suspend fun validateReferralCode(code: String): Result<ValidatedAgent> {
        return withContext(Dispatchers.IO) {
            try {
                // Clean the code (trim and uppercase)
                val cleanedCode = code.trim().uppercase()

                // Blank input fails here without any network call: "   " trims to an empty string.
                // By contrast "  ab12 " becomes "AB12" and is sent.
                if (cleanedCode.isEmpty()) {
                    Log.w(TAG, "Attempted to validate empty referral code")
                    return@withContext Result.failure(
                        Exception("Referral code cannot be empty")
                    )
                }

                Log.d(TAG, "Validating referral code: $cleanedCode")

                // The server only ever sees the trimmed, uppercased form, so callers may pass
                // codes in any case or with surrounding spaces.
                val response = apiService.validateReferralCode(ValidateReferralCodeRequest(cleanedCode))

                // A successful response with a null body or no agent falls through to the else
                // branch and, unless the code is 404 or 400, gets the generic failure.
                if (response.isSuccessful && response.body()?.agent != null) {
                    // Both !! operators rest on the condition above, which already checked that
                    // the body and its agent are non-null.
                    val validatedAgent = response.body()!!.agent!!
                    Log.d(TAG, "Referral code validated successfully: $cleanedCode")
                    Result.success(validatedAgent)
                } else {
                    // 404 and 400 each get a plain Exception with its own message, not a typed
                    // domain exception, so callers can tell them apart only by the message text.
                    if (response.code() == 404) {
                        Log.w(TAG, "Referral code not found: $cleanedCode")
                        Result.failure(Exception("Referral code does not exist"))
                    } else if (response.code() == 400) {
                        Log.w(TAG, "Invalid referral code format: $cleanedCode")
                        Result.failure(Exception("Invalid referral code format"))
                    } else {
                        Log.e(TAG, "Failed to validate referral code: ${response.code()}")
                        Result.failure(
                            Exception("Failed to validate referral code")
                        )
                    }
                }
            } catch (e: IOException) {
                // IOException is caught before the general Exception branch. Connection and
                // timeout errors therefore keep the mapper's typed failure, while anything else
                // becomes "Network error: " plus e.message.
                Log.e(TAG, "Network error validating referral code", e)
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Log.e(TAG, "Error validating referral code", e)
                Result.failure(
                    Exception("Network error: ${e.message}")
                )
            }
        }
    }

    /**
     * Returns the signed-in agent's own profile through getMyAgentProfile. Like
     * getAgentProfileUserById, and unlike the other token-based methods, it checks isAuthenticated
     * before reading the token.
     */
    override suspend fun getAgentProfile(): Result<AgentProfile> {
        return withContext(Dispatchers.IO) {
            try {
                if (!tokenManager.isAuthenticated()) {
                    Log.w(TAG, "Attempted to get agent profile while unauthenticated")
                    return@withContext Result.failure(AuthException.Unauthenticated)
                }

                val token = tokenManager.getAccessToken()
                // If isAuthenticated passed but no access token comes back, the failure is
                // SessionExpired rather than Unauthenticated.
                if (token == null) {
                    return@withContext Result.failure(AuthException.SessionExpired)
                }

                val response = apiService.getMyAgentProfile("Bearer $token")

                if (response.isSuccessful && response.body() != null) {
                    // Only the profile field is returned and the wrapper body is dropped.
                    val profile = response.body()!!.profile
                    Log.d(TAG, "Agent profile fetched successfully")
                    Result.success(profile)
                } else {
                    // A 401 clears every stored token before failing. 403 and 404 return early
                    // with their own messages. Every other failing code, and a 2xx with a null
                    // body, reaches the generic failure after this chain.
                    if (response.code() == 401) {
                        Log.w(TAG, "Session expired while fetching agent profile")
                        tokenManager.clearAll()
                        return@withContext Result.failure(AuthException.SessionExpired)
                    } else if (response.code() == 403) {
                        Log.e(TAG, "Access denied - not an agent")
                        return@withContext Result.failure(Exception("You don't have agent permissions"))
                    } else if (response.code() == 404) {
                        Log.e(TAG, "Agent profile not found")
                        return@withContext Result.failure(Exception("Agent profile not found"))
                    }
                    Log.e(TAG, "Failed to fetch agent profile: ${response.code()}")
                    Result.failure(Exception("Failed to fetch agent profile"))
                }
            } catch (e: IOException) {
                Log.e(TAG, "Network error fetching agent profile", e)
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching agent profile", e)
                Result.failure(
                    Exception("Network error: ${e.message}")
                )
            }
        }
    }

    /**
     * Sends the profile changes and returns the server's updated profile. There is no
     * isAuthenticated check here: only a null token gives Unauthenticated.
     */
    override suspend fun updateAgentProfile(request: UpdateAgentProfileRequest): Result<AgentProfile> {
        return withContext(Dispatchers.IO) {
            try {
                val token = tokenManager.getAccessToken()
                if (token == null) {
                    return@withContext Result.failure(AuthException.Unauthenticated)
                }

                val response = apiService.updateMyAgentProfile("Bearer $token", request)

                if (response.isSuccessful && response.body() != null) {
                    val updatedProfile = response.body()!!.profile
                    Log.i(TAG, "Agent profile updated successfully")
                    return@withContext Result.success(updatedProfile)
                } else {
                    // 401 must be tested before the 400..499 range because it lies inside it; in
                    // the other order the tokens would not be cleared. For other 4xx codes the raw
                    // error-body text becomes the message, or "Failed to update profile" if there
                    // is no error body.
                    if (response.code() == 401) {
                        tokenManager.clearAll()
                        return@withContext Result.failure(AuthException.SessionExpired)
                    } else if (response.code() in 400..499) {
                        val errorMsg = response.errorBody()?.string()
                        Log.e(TAG, "Profile update failed: $errorMsg")
                        return@withContext Result.failure(Exception(errorMsg ?: "Failed to update profile"))
                    } else {
                        return@withContext Result.failure(NetworkException.ServerError)
                    }
                }
            } catch (e: IOException) {
                // Unlike the two methods above, neither catch branch here logs anything.
                return@withContext Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }
    }

    // Fetches the agent dashboard, the user's referrals and the loans of a referred user
    // over the network, each run on the IO dispatcher with the same error mapping.
    override suspend fun getAgentDashboard(): Result<AgentDashboard> = withContext(Dispatchers.IO) {
        try {
            // The elvis return leaves withContext with Unauthenticated when no token is stored, so
            // the API is never called with a missing token.
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.Unauthenticated
                )

            val response = apiService.getAgentDashboard("Bearer $accessToken")

            // A 2xx with a null body is not 401, so it falls to the last else and gets the same
            // generic message as any error code.
            if (response.isSuccessful && response.body() != null) {
                val dashboard = response.body()!!.dashboard
                Result.success(dashboard)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else {
                Result.failure(Exception("Failed to fetch dashboard"))
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    /**
     * status is optional. Null is passed to the API as null; otherwise the enum constant's name
     * (Enum.name) is sent, not any display text.
     */
    override suspend fun getMyReferrals(status: ReferralStatus?): Result<List<Referral>> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.Unauthenticated
                )

            val response = apiService.getMyReferrals("Bearer $accessToken", status?.name)

            if (response.isSuccessful && response.body() != null) {
                // Only the referrals list is returned, and an empty list from the server still
                // counts as success.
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

    /**
     * userId goes to the API unchanged; nothing here checks it for blank or malformed values.
     */
    override suspend fun getReferralLoans(userId: String): Result<List<LoanApplication>> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.Unauthenticated
                )

            val response = apiService.getReferralLoans("Bearer $accessToken", userId)

            if (response.isSuccessful && response.body() != null) {
                // The loans come from the body's applications field.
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

    // Network calls that review a loan application and fetch agent commissions and their summary.
    override suspend fun reviewLoanApplication(
        applicationId: String,
        review: AgentReviewRequest
    ): Result<LoanApplication> = withContext(Dispatchers.IO) {
        try {
            val token = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)

            // applicationId picks the loan application, and review is passed as the request body
            // without local checks.
            val response = apiService.reviewLoanApplication("Bearer $token", applicationId, review)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.application)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() in 400..499) {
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

                // As in getMyReferrals, a null status is passed as null and a value is sent as its
                // enum constant name.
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

    /**
     * Returns the summary field of the body. Every failure except 401 shares one generic message,
     * so the status code is not visible to the caller.
     */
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

    // Referral repository backed by ReferralApiService. The agent calls read the stored access
    // token, run the request on the IO dispatcher and map the response or any failure to a Result.
    override suspend fun getAllAgents(
        status: AgentStatus?
    ): Result<List<AgentWithUser>> = withContext(Dispatchers.IO) {
        // This admin listing takes an optional AgentStatus filter and returns the agents list from
        // the body.
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)

            val response = apiService.getAllAgents(
                token = "Bearer $accessToken",
                status = status?.name
            )

            // when takes the first true branch: first a successful response with a body, then 401,
            // then 403. Any other code, and a successful response without a body, gets the generic
            // message.
            when {
                response.isSuccessful && response.body() != null -> {
                    Result.success(response.body()!!.agents)
                }
                response.code() == 401 -> {
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                }
                response.code() == 403 -> {
                    Result.failure(Exception("Access denied. Admin role required."))
                }
                else -> Result.failure(Exception("Failed to fetch agents"))
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }
    /**
     * Fetches any agent's profile by id through apiService.getAgentProfile, unlike getAgentProfile
     * above, which calls getMyAgentProfile. There is no 403 branch here, so a permission refusal
     * reads as a generic fetch failure.
     */
    override suspend fun getAgentProfileById(agentId: String): Result<AgentProfile> =
        withContext(Dispatchers.IO) {
            try {
                val accessToken = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.Unauthenticated)
                val response = apiService.getAgentProfile("Bearer $accessToken", agentId)
                when {
                    response.isSuccessful && response.body() != null ->
                        Result.success(response.body()!!.profile)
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
    /**
     * Sends a verify call for agentId and returns the profile from the response body. 403 gets the
     * admin-role message, and all other non-401 failures get "Failed to verify agent".
     */
    override suspend fun verifyAgent(agentId: String):Result<AgentProfile> = withContext(Dispatchers.IO){
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val response = apiService.verifyAgent(
                token = "Bearer $accessToken",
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
                else -> Result.failure(Exception("Failed to verify agent"))
            }
        }catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    /**
     * Get all unpaid commissions
     * Requires admin authentication
     */
    override suspend fun getUnpaidCommissions(agentId: String?): Result<UnpaidCommissionsResponse> {
        return withContext(Dispatchers.IO) {
            // A null agentId is passed to the API as null; this method does not choose between
            // filtering and not filtering.
            try {
                // Get auth token
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.Unauthenticated)

                // Make API call with auth token
                val response = apiService.getUnpaidCommissions(
                    "Bearer $token",
                    agentId
                )

                // The whole response body is returned, not one field of it, so callers receive the
                // UnpaidCommissionsResponse exactly as parsed.
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!)
                } else {
                    // On the status code, 401 clears the tokens and 403 is an admin-role refusal.
                    // Every other code, including a 2xx with no body, gets one generic message,
                    // and no error body is read.
                    when (response.code()) {
                        401 -> {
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
        // paymentReference and paymentMethod are wrapped into a PayCommissionRequest by position,
        // and the commission is picked by commissionId.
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

                // Returns only the body's commission field, the record as the server sends it back
                // after payment.
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!.commission)
                } else {
                    // Branches are tried top to bottom, so 401 and 403 are handled before the
                    // 400..499 range that holds them. For example, 403 gives the admin message,
                    // 409 gives the server's error text or the fallback, and 500 gives
                    // ServerError.
                    when (response.code()) {
                        401 -> {
                            tokenManager.clearAll()
                            Result.failure(AuthException.SessionExpired)
                        }
                        403 -> Result.failure(Exception("Access denied. Admin role required."))
                        in 400..499 -> {
                            // Reading errorBody().string() consumes the body stream, so it is read
                            // once and kept in errorBody.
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

    // Referral repository backed by the network API. Each call runs its network request
    // on the IO dispatcher, attaches the stored access token, and turns the response or
    // any failure into a Result.
    override suspend fun suspendAgent(agentId: String, reason: String): Result<AgentProfile> = withContext(Dispatchers.IO) {
        // Suspends agentId with the given reason and returns the resulting AgentProfile from the
        // body.
        try {
            val token = tokenManager.getAccessToken() ?: return@withContext Result.failure(AuthException.Unauthenticated)
            // The reason travels as a one-entry map under the key "reason". An empty reason is
            // sent as is.
            val request = mapOf("reason" to reason)
            val response = apiService.suspendAgent("Bearer $token", agentId, request)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.profile)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() in 400..499) {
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

    /**
     * There is no 4xx handling here: every failure other than 401 gets the same generic message,
     * and no error body is read.
     */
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
            // The new rate is sent as a one-entry map under "commissionRate". newRate is not
            // range-checked locally, so any Double, negative or NaN included, reaches the API.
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

    /**
     * Returns Unit because only the status matters to callers.
     */
    override suspend fun deactivateAgent(agentId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val response = apiService.deactivateAgent("Bearer $accessToken", agentId)
            // Success needs only a 2xx status, not a body, so a 204 with an empty body succeeds
            // here, unlike in the methods above.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else if (response.code() == 401) {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else if (response.code() in 400..499) {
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
    
    /**
     * Creates an agent from the request and returns the body's agent field as a CreatedAgent.
     */
    override suspend fun createAgent(request: CreateAgentRequest): Result<CreatedAgent> = withContext(Dispatchers.IO) {
        try {
            val accessToken = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            val response = apiService.createAgent("Bearer $accessToken", request)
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
    
    /**
     * Promotes the user with userId using the given request and returns the new AgentProfile.
     * Failures map the same way as in createAgent, with 401, then 403, then other 4xx, then
     * ServerError.
     */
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

    // Referral creation and agent profile lookup. Both run their network work on the
    // IO dispatcher and turn responses and failures into Result values.
    override suspend fun createReferral(
        referralCode: String,
        metadata: Map<String, Any>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = tokenManager.getAccessToken() 
                ?: return@withContext Result.failure(AuthException.Unauthenticated)
            
            // referralCode is sent exactly as given. Unlike validateReferralCode, it is not
            // trimmed or uppercased here, and metadata is passed unchanged.
            val request = CreateReferralRequest(
                referralCode,
                metadata
            )
            
            val response = apiService.createReferral("Bearer $token", request)
            
            when {
                // As in deactivateAgent, any 2xx counts as success whatever the body holds. 409 is
                // checked before the 4xx range, so a conflict gets the fixed "already have an
                // active referral" message rather than the server's text.
                response.isSuccessful -> Result.success(Unit)
                response.code() == 401 -> {
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                }
                response.code() == 409 -> Result.failure(
                    Exception("You already have an active referral")
                )
                response.code() in 400..499 -> Result.failure(
                    Exception(response.errorBody()?.string() ?: "Failed to create referral")
                )
                else -> Result.failure(NetworkException.ServerError)
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(Exception("Network error: ${e.message}"))
        }
    }

    /**
     * Returns the full ProfileResponse body for the user behind agentId. As in getAgentProfile, a
     * failed isAuthenticated check gives Unauthenticated, and a missing token after that gives
     * SessionExpired.
     */
    override suspend fun getAgentProfileUserById(agentId: String): Result<ProfileResponse> =
        withContext(Dispatchers.IO) {
            try {
                if (!tokenManager.isAuthenticated()) {
                    return@withContext Result.failure(AuthException.Unauthenticated)
                }
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.SessionExpired)

                val response = apiService.getAgentUserById("Bearer $token", agentId)

                if (response.isSuccessful && response.body() != null) {
                    return@withContext Result.success(response.body()!!)
                }

                // This is reached only when the response failed or had no body. Any code other
                // than 401, including 403 and 404, gives the generic message.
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
}
