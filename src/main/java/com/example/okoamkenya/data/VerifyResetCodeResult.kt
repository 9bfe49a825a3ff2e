/*
 * Checks an emailed reset code against the server for the given email, trimming both values, and
 * returns the server's response as a Result. Unlike the other reset calls, 4xx responses bypass
 * the exception mapper and become an "otp" validation error.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.VerifyResetOtpRequest
import com.example.okoamkenya.model.auth.VerifyResetOtpResponse

import java.io.IOException

internal suspend fun NetworkAuthRepository.verifyResetCodeResult(
        email: String,
        code: String
    ): Result<VerifyResetOtpResponse> {
        return try {
            val request = VerifyResetOtpRequest(email = email.trim(), code = code.trim())

            val response = apiService.verifyResetCode(request)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                when (response.code()) {
                    in 400..499 -> {
                        Result.failure(
                            AuthException.ValidationError(
                                field = "otp",
                                reason = response.errorBody()?.string() ?: "Invalid or expired code"
                            )
                        )
                    }
                    else -> Result.failure(NetworkException.ServerError)
                }
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(
                AuthException.ValidationError(
                    field = "verify_code",
                    reason = e.message ?: "Failed to verify code"
                )
            )
        }
    }
