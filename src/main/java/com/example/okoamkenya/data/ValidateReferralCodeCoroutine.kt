/*
 * Validates a referral code for NetworkReferralRepository through its apiService, sending no
 * bearer token. It maps each outcome to a Result: a valid body with an agent yields that agent,
 * and every other case becomes a logged failure. Network I/O errors go through the repository's
 * exceptionMapper, while other exceptions are wrapped as a generic "Network error" message.
 */
package com.example.okoamkenya.data

import android.util.Log

import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.referrals.ValidateReferralCodeRequest
import com.example.okoamkenya.model.referrals.ValidateReferralCodeResponse
import com.example.okoamkenya.model.referrals.ValidatedAgent

import java.io.IOException

import retrofit2.Response

// Helper extension for validateReferralCode with coroutines
internal suspend fun NetworkReferralRepository.validateReferralCodeCoroutine(
    referralCode: String
): Result<ValidatedAgent> {
    return try {
        Log.d("ReferralRepository", "Validating referral code: $referralCode")
        
        val request = ValidateReferralCodeRequest(referralCode)
        val response: Response<ValidateReferralCodeResponse> = apiService.validateReferralCode(request)
        
        when {
            // A 2xx response whose body has valid false or no agent still fails as an invalid
            // code. A 2xx with no body matches none of the status checks below and lands in the
            // else branch.
            response.isSuccessful && response.body() != null -> {
                val body = response.body()!!
                if (body.valid && body.agent != null) {
                    Log.i("ReferralRepository", "Referral code validated successfully")
                    Result.success(body.agent)
                } else {
                    Log.w("ReferralRepository", "Invalid referral code")
                    Result.failure(Exception("Invalid referral code"))
                }
            }
            // 404 is tested before the 400..499 range, which would otherwise catch it and use the
            // error body instead of the fixed message.
            response.code() == 404 -> {
                Log.e("ReferralRepository", "Referral code not found")
                Result.failure(Exception("Referral code not found"))
            }
            response.code() in 400..499 -> {
                val errorBody = response.errorBody()?.string()
                Log.e("ReferralRepository", "Validation failed: $errorBody")
                Result.failure(Exception(errorBody ?: "Failed to validate referral code"))
            }
            response.code() >= 500 -> {
                Log.e("ReferralRepository", "Server error during validation: ${response.code()}")
                Result.failure(NetworkException.ServerError)
            }
            else -> {
                Log.e("ReferralRepository", "Unknown validation error: ${response.code()}")
                Result.failure(Exception("Failed to validate referral code"))
            }
        }
    } catch (e: IOException) {
        Log.e("ReferralRepository", "Network error validating referral code", e)
        Result.failure(exceptionMapper.mapNetworkException(e))
    } catch (e: Exception) {
        Log.e("ReferralRepository", "Unexpected error validating referral code", e)
        Result.failure(Exception("Network error: ${e.message}"))
    }
}
