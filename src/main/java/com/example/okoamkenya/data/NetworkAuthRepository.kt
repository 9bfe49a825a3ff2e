package com.example.okoamkenya.data

import android.util.Log
import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.AuthResponse
import com.example.okoamkenya.model.auth.GoogleAuthRequest
import com.example.okoamkenya.model.auth.LoginRequest
import com.example.okoamkenya.model.auth.RegisterRequest
import com.example.okoamkenya.network.AuthApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Wraps the auth endpoints so that each call returns a Result instead of throwing, and stores
 * credentials on success.
 */
class NetworkAuthRepository(
    private val apiService: AuthApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper
) {
    suspend fun googleAuth(
        idToken: String,
        referralCode: String?
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.googleAuth(GoogleAuthRequest(idToken, referralCode))
            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!
                // Tokens and user are persisted only when the response succeeded with a body,
                // before the success result is returned.
                tokenManager.saveAccessToken(authResponse.accessToken)
                tokenManager.saveRefreshToken(authResponse.refreshToken)
                tokenManager.saveUser(authResponse.user)

                Log.i("AuthRepository", "Google auth successful: ${authResponse.user.id}")
                Result.success(authResponse)
            } else {
                // Only 4xx codes go to the mapper. Any other code, including a 2xx with an empty
                // body or a 3xx, is reported as ServerError.
                val exception = when (response.code()) {
                    in 400..499 -> exceptionMapper.mapAuthException(response.code(), response.errorBody()?.string())
                    else -> NetworkException.ServerError
                }
                Result.failure(exception)
            }
        } catch (e: IOException) {
            // IOException is caught before the general Exception so network failures, including
            // one thrown while reading errorBody(), reach mapNetworkException instead of becoming
            // a ValidationError.
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            // Any other error is reported as a ValidationError tagged "google_auth", with a
            // fallback message when it has none.
            Result.failure(AuthException.ValidationError("google_auth", e.message ?: "Google sign-in failed"))
        }
    }

    suspend fun login(
        emailOrPhone: String,
        password: String
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d("AuthRepository", "Login attempt for: $emailOrPhone")

            // Clean the input
            val cleanedInput = emailOrPhone.trim()

            val request = LoginRequest(cleanedInput, password)
            val response = apiService.login(request)

            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!

                // Save tokens and user data
                tokenManager.saveAccessToken(authResponse.accessToken)
                tokenManager.saveRefreshToken(authResponse.refreshToken)
                tokenManager.saveUser(authResponse.user)

                Log.i("AuthRepository", "Login successful for user: ${authResponse.user.id}")
                return@withContext Result.success(authResponse)
            }

            // Handle different error types with proper exceptions
            return@withContext when {
                response.code() in 400..499 -> {
                    val errorBody = response.errorBody()?.string()
                    val exception = exceptionMapper.mapAuthException(response.code(), errorBody)
                    Log.e("AuthRepository", "Login failed: ${exception.message}")
                    Result.failure(exception)
                }
                response.code() >= 500 -> {
                    Log.e("AuthRepository", "Server error during login: ${response.code()}")
                    Result.failure(NetworkException.ServerError)
                }
                else -> {
                    Log.e("AuthRepository", "Unknown login error: ${response.code()}")
                    Result.failure(AuthException.ValidationError("unknown", "Login failed: ${response.message()}"))
                }
            }

        } catch (e: IOException) {
            Log.e("AuthRepository", "Network error during login", e)
            return@withContext Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Log.e("AuthRepository", "Unexpected error during login", e)
            return@withContext Result.failure(AuthException.ValidationError("unexpected", e.message ?: "Unexpected error occurred"))
        }
    }

    suspend fun register(
        email: String,
        firstName: String,
        lastName: String,
        phoneNumber: String,
        password: String,
        referralCode: String?
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d("AuthRepository", "Registration attempt for: $email")

            // The password is passed unchanged, while the other fields are trimmed. A null
            // referral code stays null.
            val request = RegisterRequest(
                firstName = firstName.trim(),
                lastName = lastName.trim(),
                email = email.trim().lowercase(),
                phoneNumber = phoneNumber.trim(),
                password = password,
                referralCode = referralCode?.trim()
            )

            val response = apiService.register(request)

            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!

                tokenManager.saveAccessToken(authResponse.accessToken)
                tokenManager.saveRefreshToken(authResponse.refreshToken)
                tokenManager.saveUser(authResponse.user)

                Log.i("AuthRepository", "Registration successful for user: ${authResponse.user.id}")
                Result.success(authResponse)
            } else {
                when (response.code()) {
                    in 400..499 -> {
                        val errorBody = response.errorBody()?.string()
                        val exception = exceptionMapper.mapAuthException(response.code(), errorBody)
                        Log.e("AuthRepository", "Registration failed: ${exception.message}")
                        Result.failure(exception)
                    }
                    else -> {
                        Log.e("AuthRepository", "Registration error: ${response.code()}")
                        Result.failure(NetworkException.ServerError)
                    }
                }
            }

        } catch (e: IOException) {
            Log.e("AuthRepository", "Network error during registration", e)
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Log.e("AuthRepository", "Unexpected error during registration", e)
            Result.failure(AuthException.ValidationError("unexpected", e.message ?: "Registration failed"))
        }
    }

}
