/*
 * Asks the server to send a password reset code to an email and returns every outcome as a Result
 * instead of throwing. A 2xx response with a body becomes success. A 4xx response is passed to the
 * exception mapper together with its error body, and any other code becomes ServerError. An I/O
 * failure goes to the network mapper, and any other exception becomes a validation error tagged
 * "password_reset".
 */
package com.example.okoamkenya.data

import android.util.Log

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.RequestPasswordResetRequest
import com.example.okoamkenya.model.auth.RequestPasswordResetResponse

import java.io.IOException

private const val TAG = "AuthRepository"

internal suspend fun NetworkAuthRepository.requestPasswordResetResult(email: String): Result<RequestPasswordResetResponse> {
        return try {
            Log.d(TAG, "Password reset requested for: $email")
            val request = RequestPasswordResetRequest(email = email.trim())

            val response = apiService.requestPasswordReset(request)

            // A 2xx response with no body, such as 204, falls into the else branch and, since it
            // is not in 400..499, yields ServerError.
            if (response.isSuccessful && response.body() != null) {
                Log.d(TAG, "Password reset OTP sent successfully")
                Result.success(response.body()!!)
            } else {
                when (response.code()) {
                    in 400..499 -> {
                        // If the response carries no error body, the mapper receives null rather
                        // than text.
                        val errorBody = response.errorBody()?.string()
                        val exception = exceptionMapper.mapAuthException(response.code(), errorBody)
                        Result.failure(exception)
                    }
                    else -> Result.failure(NetworkException.ServerError)
                }
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(
                AuthException.ValidationError(
                    field = "password_reset",
                    reason = e.message ?: "Failed to request password reset"
                )
            )
        }
    }
