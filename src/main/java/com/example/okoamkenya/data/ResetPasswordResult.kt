/*
 * Sends the emailed code and the new password to the reset endpoint and returns the outcome as a
 * Result. The email and code are trimmed, but the password is sent unchanged, so leading or
 * trailing spaces stay part of it. Errors follow the same pattern as the reset request: 4xx goes
 * to the auth mapper, other failing codes become ServerError, I/O goes to the network mapper, and
 * anything else becomes a "reset_password" validation error.
 */
package com.example.okoamkenya.data

import android.util.Log

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.ResetPasswordRequest
import com.example.okoamkenya.model.auth.ResetPasswordResponse

import java.io.IOException

private const val TAG = "AuthRepository"

internal suspend fun NetworkAuthRepository.resetPasswordResult(
        email: String,
        code: String,
        newPassword: String
    ): Result<ResetPasswordResponse> {
        return try {
            val request = ResetPasswordRequest(
                email = email.trim(),
                code = code.trim(),
                newPassword = newPassword
            )

            val response = apiService.resetPassword(request)

            if (response.isSuccessful && response.body() != null) {
                Log.i(TAG, "Password reset successful")
                Result.success(response.body()!!)
            } else {
                when (response.code()) {
                    in 400..499 -> {
                        val errorBody = response.errorBody()?.string()
                        Result.failure(exceptionMapper.mapAuthException(response.code(), errorBody))
                    }
                    else -> Result.failure(NetworkException.ServerError)
                }
            }
        } catch (e: IOException) {
            // IOException has to be caught before the general Exception clause, or network
            // failures would be reported as validation errors.
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(
                AuthException.ValidationError(
                    field = "reset_password",
                    reason = e.message ?: "Failed to reset password"
                )
            )
        }
    }
