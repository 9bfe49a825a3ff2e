package com.example.okoamkenya.data

import android.util.Log
import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.model.referrals.UpdateAgentProfileRequest
import com.example.okoamkenya.model.referrals.ValidatedAgent
import com.example.okoamkenya.network.ReferralApiService
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wraps each referral API call in a Result on Dispatchers.IO, turning HTTP error codes and thrown
 * exceptions into failures for the caller.
 */
class NetworkReferralRepository(
    private val apiService: ReferralApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper = ExceptionMapper()
) : ReferralRepository {

    companion object {
        private const val TAG = "ReferralRepository"
    }

    override suspend fun validateReferralCode(code: String): Result<ValidatedAgent> {
        return withContext(Dispatchers.IO) {
            // IOException is caught before the general Exception so network failures go through
            // exceptionMapper and are not reported as generic errors.
            try {
                // Clean the code (trim and uppercase)
                val cleanedCode = code.trim().uppercase()

                // Checked after trimming, so a whitespace-only code fails here without a network
                // call; "  ab12 " is sent as "AB12".
                if (cleanedCode.isEmpty()) {
                    Log.w(TAG, "Attempted to validate empty referral code")
                    return@withContext Result.failure(
                        Exception("Referral code cannot be empty")
                    )
                }

                Log.d(TAG, "Validating referral code: $cleanedCode")

                val response = apiService.validateReferralCode(ValidateCodeRequest(cleanedCode))

                // A successful response with a null body falls through to the else branch and,
                // unless the code is 404 or 400, gets the generic failure.
                if (response.isSuccessful && response.body() != null) {
                    val validatedAgent = response.body()!!.agent
                    Log.d(TAG, "Referral code validated successfully: $cleanedCode")
                    Result.success(validatedAgent)
                } else {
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

    override suspend fun getAgentProfile(): Result<AgentProfile> {
        return withContext(Dispatchers.IO) {
            try {
                if (!tokenManager.isAuthenticated()) {
                    Log.w(TAG, "Attempted to get agent profile while unauthenticated")
                    return@withContext Result.failure(AuthException.Unauthenticated)
                }

                val token = tokenManager.getAccessToken()
                // The token can still be null after isAuthenticated() passes; that case is
                // reported as SessionExpired, not Unauthenticated.
                if (token == null) {
                    return@withContext Result.failure(AuthException.SessionExpired)
                }

                val response = apiService.getMyAgentProfile("Bearer $token")

                if (response.isSuccessful && response.body() != null) {
                    val profile = response.body()!!.profile
                    Log.d(TAG, "Agent profile fetched successfully")
                    Result.success(profile)
                } else {
                    if (response.code() == 401) {
                        Log.w(TAG, "Session expired while fetching agent profile")
                        // Stored tokens are cleared before reporting SessionExpired, so a later
                        // call without new tokens fails at the auth checks.
                        tokenManager.clearAll()
                        return@withContext Result.failure(AuthException.SessionExpired)
                    } else if (response.code() == 403) {
                        Log.e(TAG, "Access denied - not an agent")
                        return@withContext Result.failure(Exception("You don't have agent permissions"))
                    } else if (response.code() == 404) {
                        Log.e(TAG, "Agent profile not found")
                        return@withContext Result.failure(Exception("Agent profile not found"))
                    }
                    // Covers every other code, including a 2xx response with an empty body.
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

    override suspend fun updateAgentProfile(request: UpdateAgentProfileRequest): Result<AgentProfile> {
        return withContext(Dispatchers.IO) {
            try {
                // There is no isAuthenticated() check here. A missing token is reported as
                // Unauthenticated, unlike getAgentProfile, which reports SessionExpired.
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
                    if (response.code() == 401) {
                        tokenManager.clearAll()
                        return@withContext Result.failure(AuthException.SessionExpired)
                    } else if (response.code() in 400..499) {
                        // The server's error text becomes the failure message. The default text is
                        // used only when there is no error body.
                        val errorMsg = response.errorBody()?.string()
                        Log.e(TAG, "Profile update failed: $errorMsg")
                        return@withContext Result.failure(Exception(errorMsg ?: "Failed to update profile"))
                    } else {
                        // Reached for 5xx, 3xx and a 2xx response with an empty body.
                        return@withContext Result.failure(NetworkException.ServerError)
                    }
                }
            } catch (e: IOException) {
                return@withContext Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(Exception("Network error: ${e.message}"))
            }
        }
    }
}
