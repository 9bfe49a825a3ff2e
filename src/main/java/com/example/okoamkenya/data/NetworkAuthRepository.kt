/*
 * Wraps each backend auth call so that it runs on the IO dispatcher and returns its outcome as a
 * Result, and keeps the session in TokenManager in step with the responses. Sign-in calls
 * (googleAuth, login, register, completeProfile) and refreshToken store new tokens. getProfile and
 * updateProfile only rewrite the cached user. A 401 from getProfile, updateProfile,
 * completeProfile or refreshToken clears all stored data. Authenticated calls read the access
 * token from TokenManager and send it as a Bearer header, so a sign-in call must have stored
 * tokens first. Failures come from ExceptionMapper for 4xx bodies and IOExceptions, or from fixed
 * exceptions per method for other statuses and unexpected errors.
 */
package com.example.okoamkenya.data

import android.util.Log
import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.AuthResponse
import com.example.okoamkenya.model.auth.ChangePasswordRequest
import com.example.okoamkenya.model.auth.CompleteProfileRequest
import com.example.okoamkenya.model.auth.CompleteProfileResponse
import com.example.okoamkenya.model.auth.GoogleAuthRequest
import com.example.okoamkenya.model.auth.LoginRequest
import com.example.okoamkenya.model.auth.RefreshTokenRequest
import com.example.okoamkenya.model.auth.RegisterRequest
import com.example.okoamkenya.model.auth.RequestPasswordResetRequest
import com.example.okoamkenya.model.auth.RequestPasswordResetResponse
import com.example.okoamkenya.model.auth.ResetPasswordRequest
import com.example.okoamkenya.model.auth.ResetPasswordResponse
import com.example.okoamkenya.model.auth.TokenResponse
import com.example.okoamkenya.model.auth.UpdateProfileRequest
import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.auth.VerifyResetOtpResponse
import com.example.okoamkenya.network.AuthApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Wraps the auth endpoints so that each call returns a Result instead of throwing, and stores
 * credentials on success. Network implementation of AuthRepository that communicates with the
 * backend API. Handles token storage, token refresh, and error mapping.
 */
class NetworkAuthRepository(
    internal val apiService: AuthApiService,
    internal val tokenManager: TokenManager,
    internal val exceptionMapper: ExceptionMapper = ExceptionMapper()
) : AuthRepository {

    /**
     * TAG is shared by every Log call here, so all of this class's log lines can be filtered under
     * one tag.
     */
    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * The Google ID token and optional referral code are sent unchanged. On success the access
     * token, refresh token and user are stored before the Result is returned. Status mapping: only
     * 400..499 goes to mapAuthException with the error body. Every other unsuccessful or body-less
     * response becomes ServerError. For example, a 200 with a null body fails the success check,
     * is not in 400..499, and so reports ServerError.
     */
    override suspend fun googleAuth(
        idToken: String,
        referralCode: String?
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.googleAuth(GoogleAuthRequest(idToken, referralCode))
            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!
                // Storing happens before returning, so any later call on this repository already
                // sees the new session.
                tokenManager.saveAccessToken(authResponse.accessToken)
                tokenManager.saveRefreshToken(authResponse.refreshToken)
                tokenManager.saveUser(authResponse.user)

                Log.i(TAG, "Google auth successful: ${authResponse.user.id}")
                Result.success(authResponse)
            } else {
                val exception = when (response.code()) {
                    in 400..499 -> exceptionMapper.mapAuthException(response.code(), response.errorBody()?.string())
                    else -> NetworkException.ServerError
                }
                Result.failure(exception)
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            // Any non-IO exception, such as one thrown while parsing or storing, becomes a
            // ValidationError tagged "google_auth", using the exception's message when it has one.
            Result.failure(AuthException.ValidationError("google_auth", e.message ?: "Google sign-in failed"))
        }
    }

    /**
     * Only the identifier is trimmed; the password is sent as typed. Failures split three ways:
     * 4xx goes through the mapper, 500 and above becomes ServerError, and anything else
     * unsuccessful becomes ValidationError "unknown".
     */
    override suspend fun login(
        emailOrPhone: String,
        password: String
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            // The identifier is logged as received, before trimming.
            Log.d(TAG, "Login attempt for: $emailOrPhone")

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

                Log.i(TAG, "Login successful for user: ${authResponse.user.id}")
                // The early return leaves the withContext block, so the when below only runs for
                // unsuccessful or body-less responses.
                return@withContext Result.success(authResponse)
            }

            // Handle different error types with proper exceptions
            return@withContext when {
                response.code() in 400..499 -> {
                    // An error body can only be read once, so it is read here a single time and
                    // handed to the mapper.
                    val errorBody = response.errorBody()?.string()
                    val exception = exceptionMapper.mapAuthException(response.code(), errorBody)
                    Log.e(TAG, "Login failed: ${exception.message}")
                    Result.failure(exception)
                }
                response.code() >= 500 -> {
                    Log.e(TAG, "Server error during login: ${response.code()}")
                    Result.failure(NetworkException.ServerError)
                }
                else -> {
                    // Reached for statuses below 400 that still failed the success check, such as
                    // a 3xx, or a 204 whose body is null. For a 204 the message becomes "Login
                    // failed: " followed by the reason phrase.
                    Log.e(TAG, "Unknown login error: ${response.code()}")
                    Result.failure(AuthException.ValidationError("unknown", "Login failed: ${response.message()}"))
                }
            }

        } catch (e: IOException) {
            Log.e(TAG, "Network error during login", e)
            return@withContext Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during login", e)
            return@withContext Result.failure(AuthException.ValidationError("unexpected", e.message ?: "Unexpected error occurred"))
        }
    }

    override suspend fun register(
        firstName: String,
        lastName: String,
        email: String,
        phoneNumber: String,
        password: String,
        referralCode: String?
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Registration attempt for: $email")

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

                Log.i(TAG, "Registration successful for user: ${authResponse.user.id}")
                Result.success(authResponse)
            } else {
                // This when is the value of the else branch, and so of the try, which makes it the
                // Result that withContext returns.
                when (response.code()) {
                    in 400..499 -> {
                        val errorBody = response.errorBody()?.string()
                        val exception = exceptionMapper.mapAuthException(response.code(), errorBody)
                        Log.e(TAG, "Registration failed: ${exception.message}")
                        Result.failure(exception)
                    }
                    else -> {
                        Log.e(TAG, "Registration error: ${response.code()}")
                        Result.failure(NetworkException.ServerError)
                    }
                }
            }

        } catch (e: IOException) {
            Log.e(TAG, "Network error during registration", e)
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during registration", e)
            Result.failure(AuthException.ValidationError("unexpected", e.message ?: "Registration failed"))
        }
    }

    /**
     * This checks TokenManager's own isAuthenticated, not this class's isAuthenticated, so no
     * token refresh is tried here. Either guard fails the call before any request is made. On
     * success the server's user replaces the cached one. On 401 everything is cleared and
     * SessionExpired is returned. Any other status gives a ValidationError built from the reason
     * phrase; the error body is not read.
     */
    override suspend fun getProfile(): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Check if authenticated
            if (!tokenManager.isAuthenticated()) {
                Log.w(TAG, "Attempted to get profile while unauthenticated")
                return@withContext Result.failure(
                    AuthException.Unauthenticated
                )
            }

            val token = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.SessionExpired
                )

            // The header is "Bearer " plus the stored token, so a token "abc" is sent as "Bearer
            // abc".
            val response = apiService.getProfile("Bearer $token")

            if (response.isSuccessful && response.body() != null) {
                val user = response.body()!!.user
                // Update cached user data
                tokenManager.saveUser(user)
                Log.d(TAG, "Profile fetched successfully")
                Result.success(user)
            } else if (response.code() == 401) {
                Log.w(TAG, "Session expired while fetching profile")
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            } else {
                Log.e(TAG, "Failed to fetch profile: ${response.code()}")
                Result.failure(
                    AuthException.ValidationError(
                        "fetch_profile",
                        "Failed to fetch profile: ${response.message()}"
                    )
                )
            }
        } catch (e: IOException) {
            Log.e(TAG, "Network error fetching profile", e)
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching profile", e)
            Result.failure(
                AuthException.ValidationError(
                    "fetch_profile",
                    e.message ?: "Failed to fetch profile"
                )
            )
        }
    }

    /**
     * The server call is best effort. It is made only when an access token is stored, and its HTTP
     * status is not checked, so even a 4xx or 5xx counts as done. Only a thrown exception reaches
     * the inner catch, and that exception is logged and dropped. Local data is cleared on both
     * paths, and the Result returned is always success.
     */
    override suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = tokenManager.getAccessToken()
            if (token != null) {
                try {
                    // The response is discarded, so a server-side failure to log out leaves no
                    // trace beyond the missing success log.
                    apiService.logout("Bearer $token")
                    Log.d(TAG, "Logout API call successful")
                } catch (e: Exception) {
                    Log.w(TAG, "Logout API call failed, clearing local data anyway", e)
                }
            }

            // Always clear local tokens regardless of API response
            tokenManager.clearAll()
            Log.i(TAG, "User logged out successfully")

            Result.success(Unit)
        } catch (e: Exception) {
            // Clear tokens even if logout fails
            tokenManager.clearAll()
            Log.w(TAG, "Logout completed with errors", e)

            // Don't fail logout - user should still be logged out
            Result.success(Unit)
        }
    }

    /**
     * Not suspend, so it runs on the caller's thread. An expired access token is first renewed
     * with the stored refresh token (refreshToken, waited for here); when that fails the session
     * ends as before.
     */
    override fun isAuthenticated(): Boolean {
        // The Result of refreshToken is ignored; what the refresh did is read back from
        // TokenManager by the checks below. Example: the access token has expired and the refresh
        // succeeds, so isTokenExpired is now false and true is returned. If the refresh gets a
        // 500, the tokens are kept but are still expired, so they are cleared and false is
        // returned. Without a refresh token no refresh is tried.
        if (tokenManager.isTokenExpired() && tokenManager.getRefreshToken() != null) {
            // runBlocking holds the calling thread until refreshToken's IO-dispatched work
            // finishes.
            runBlocking { refreshToken() }
        }
        // Check if we have tokens and they're not expired
        if (tokenManager.getAccessToken() == null) {
            Log.d(TAG, "No access token found")
            return false
        }
        // This check sees the state after any refresh attempt above, so a failed refresh ends the
        // session here.
        if (tokenManager.isTokenExpired()) {
            Log.d(TAG, "Token expired")
            tokenManager.clearAll()
            return false
        }
        return true
    }

    /**
     * Reads only the cache, with no network call. The cached user was last written by a sign-in
     * call, getProfile, updateProfile or completeProfile, and can be cleared by clearAll.
     */
    override fun getCurrentUser(): User? {
        return tokenManager.getUser()
    }

    /**
     * Needs both tokens because the stored access token, expired or not, is sent as the Bearer
     * header alongside the refresh token. A 401 is treated as an expired refresh token and clears
     * everything. Other statuses and network errors keep the stored tokens, and the stored user is
     * never changed here.
     */
    override suspend fun refreshToken(): Result<TokenResponse> = withContext(Dispatchers.IO) {
            try {
                val refreshToken = tokenManager.getRefreshToken()
                val accessToken = tokenManager.getStoredAccessToken()

                // If either token is missing, SessionExpired is returned without a request and
                // without clearing storage.
                if (refreshToken == null || accessToken == null) {
                    Log.w(TAG, "No tokens available for refresh")
                    return@withContext Result.failure(
                        AuthException.SessionExpired
                    )
                }

                val request = RefreshTokenRequest(refreshToken = refreshToken)
                val response = apiService.refreshToken("Bearer $accessToken", request)

                if (response.isSuccessful && response.body() != null) {
                    val tokenResponse = response.body()!!

                    // Save new tokens
                    tokenManager.saveAccessToken(tokenResponse.accessToken)
                    tokenManager.saveRefreshToken(tokenResponse.refreshToken)

                    Log.d(TAG, "Token refreshed successfully")
                    Result.success(tokenResponse)
                } else if (response.code() == 401) {
                    // Refresh token is also expired
                    Log.w(TAG, "Refresh token expired")
                    tokenManager.clearAll()
                    Result.failure(
                        AuthException.SessionExpired
                    )
                } else {
                    // Statuses other than 401 keep both tokens and report the reason phrase; the
                    // error body is not read.
                    Log.e(TAG, "Token refresh failed: ${response.code()}")
                    Result.failure(
                        AuthException.ValidationError(
                            "refresh",
                            "Failed to refresh token: ${response.message()}"
                        )
                    )
                }
            } catch (e: IOException) {
                Log.e(TAG, "Network error refreshing token", e)
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing token", e)
                Result.failure(
                    AuthException.ValidationError(
                        "refresh",
                        e.message ?: "Token refresh failed"
                    )
                )
            }
        }

    /**
     * The email is sent exactly as given, with no trimming or lowercasing, unlike register. Every
     * unsuccessful or body-less response, 4xx included, becomes a ValidationError tagged "email"
     * built from the reason phrase, without using the mapper. Stored tokens and the user are not
     * touched.
     */
    override suspend fun requestPasswordReset(email: String): Result<RequestPasswordResetResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.requestPasswordReset(
                    RequestPasswordResetRequest(email = email)
                )

                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!)
                } else {
                    Result.failure(
                        AuthException.ValidationError(
                            "email",
                            "Failed to request password reset: ${response.message()}"
                        )
                    )
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(
                    AuthException.ValidationError(
                        "email",
                        e.message ?: "Password reset request failed"
                    )
                )
            }
        }

    /**
     * The server's reply to a wrong or expired code is passed on as the message, which the screen
     * matches.
     */
    override suspend fun verifyResetCode(email: String, code: String): Result<VerifyResetOtpResponse> =
        verifyResetCodeResult(email, code)

    /**
     * Failures carry the HTTP reason phrase, tagged "password". This does not sign the user in: nothing from the
     * response is stored.
     */
    override suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String
    ): Result<ResetPasswordResponse> = withContext(Dispatchers.IO) {
        try {
            // The email, code and new password are sent untrimmed.
            val response = apiService.resetPassword(
                ResetPasswordRequest(
                    email = email,
                    code = code,
                    newPassword = newPassword
                )
            )

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(
                    AuthException.ValidationError(
                        "password",
                        "Failed to reset password: ${response.message()}"
                    )
                )
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(
                AuthException.ValidationError(
                    "password",
                    e.message ?: "Password reset failed"
                )
            )
        }
    }

    /**
     * Each non-null string is trimmed and each null stays null; monthlyIncome is passed through as
     * is. The same two guards as in getProfile run before any request. On 401 everything is
     * cleared. Every other failure, 5xx included, goes to mapAuthException with the error body.
     * For example, a 500 calls mapAuthException(500, body), where login would return ServerError.
     */
    override suspend fun updateProfile(
        firstName: String?,
        lastName: String?,
        nationalId: String?,
        dateOfBirth: String?,
        gender: String?,
        address: String?,
        city: String?,
        county: String?,
        monthlyIncome: Double?,
        employmentStatus: String?,
        employer: String?,
        occupation: String?,
        nextOfKinName: String?,
        nextOfKinPhone: String?,
        nextOfKinRelationship: String?,
        bankName: String?,
        accountNumber: String?,
        accountName: String?
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Check if authenticated
            if (!tokenManager.isAuthenticated()) {
                return@withContext Result.failure(
                    AuthException.Unauthenticated
                )
            }

            // After the guard, a null token still gives SessionExpired rather than
            // Unauthenticated.
            val token = tokenManager.getAccessToken()
                ?: return@withContext Result.failure(
                    AuthException.SessionExpired
                )

            // Build request with sanitized inputs
            val request = UpdateProfileRequest(
                firstName = firstName?.trim(),
                lastName = lastName?.trim(),
                nationalId = nationalId?.trim(),
                dateOfBirth = dateOfBirth?.trim(),
                gender = gender?.trim(),
                address = address?.trim(),
                city = city?.trim(),
                county = county?.trim(),
                monthlyIncome = monthlyIncome,
                employmentStatus = employmentStatus?.trim(),
                employer = employer?.trim(),
                occupation = occupation?.trim(),
                nextOfKinName = nextOfKinName?.trim(),
                nextOfKinPhone = nextOfKinPhone?.trim(),
                nextOfKinRelationship = nextOfKinRelationship?.trim(),
                bankName = bankName?.trim(),
                accountNumber = accountNumber?.trim(),
                accountName = accountName?.trim()
            )

            // Call API
            val response = apiService.updateProfile("Bearer $token", request)

            // Success replaces the cached user with the server's copy, so local state follows what
            // the server accepted rather than the fields sent.
            if (response.isSuccessful && response.body() != null) {
                val user = response.body()!!.user
                // Update cached user
                tokenManager.saveUser(user)
                Log.i(TAG, "Profile updated successfully")
                Result.success(user)
            } else if (response.code() == 401) {
                // Session expired
                tokenManager.clearAll()
                Result.failure(
                    AuthException.SessionExpired
                )
            } else {
                // Other error
                val errorMessage = response.errorBody()?.string()
                Result.failure(
                    exceptionMapper.mapAuthException(response.code(), errorMessage)
                )
            }
        } catch (e: IOException) {
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Result.failure(
                AuthException.ValidationError(
                    "update_profile",
                    e.message ?: "Failed to update profile"
                )
            )
        }
    }

    /**
     * Unlike getProfile, this does not check TokenManager's isAuthenticated; only a null access
     * token stops it. The phone number and national ID are sent untrimmed. On success both tokens
     * and the user are replaced, as in a sign-in. A 401 clears everything. Other failures go to
     * the mapper with the error body.
     */
    override suspend fun completeProfile(phoneNumber: String, nationalId: String?): Result<CompleteProfileResponse> =
        withContext(Dispatchers.IO) {
            try {
                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(AuthException.SessionExpired)

                val response = apiService.completeProfile("Bearer $token", CompleteProfileRequest(phoneNumber, nationalId))
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    tokenManager.saveAccessToken(result.accessToken)
                    tokenManager.saveRefreshToken(result.refreshToken)
                    tokenManager.saveUser(result.user)
                    Result.success(result)
                } else if (response.code() == 401) {
                    tokenManager.clearAll()
                    Result.failure(AuthException.SessionExpired)
                } else {
                    val errorMessage = response.errorBody()?.string()
                    Result.failure(exceptionMapper.mapAuthException(response.code(), errorMessage))
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(AuthException.ValidationError("complete_profile", e.message ?: "Failed"))
            }
        }

    /**
     * Success only needs a 2xx status, so the response body is ignored. The guards match
     * getProfile. Non-401 failures go to the mapper.
     */
    override suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                if (!tokenManager.isAuthenticated()) {
                    return@withContext Result.failure(
                        AuthException.Unauthenticated
                    )
                }

                val token = tokenManager.getAccessToken()
                    ?: return@withContext Result.failure(
                        AuthException.SessionExpired
                    )

                val request = ChangePasswordRequest(
                    currentPassword = currentPassword,
                    newPassword = newPassword
                )

                val response = apiService.changePassword("Bearer $token", request)

                if (response.isSuccessful) {
                    Result.success(Unit)
                } else if (response.code() == 401) {
                    response.errorBody()?.string()
                    // A 401 here is reported as a wrong current password, and, unlike getProfile
                    // and updateProfile, the stored tokens are kept.
                    Result.failure(
                        AuthException.ValidationError(
                            "change_password",
                            "Current password is incorrect"
                        )
                    )
                } else {
                    val errorMessage = response.errorBody()?.string()
                    Result.failure(exceptionMapper.mapAuthException(response.code(), errorMessage))
                }
            } catch (e: IOException) {
                Result.failure(exceptionMapper.mapNetworkException(e))
            } catch (e: Exception) {
                Result.failure(
                    AuthException.ValidationError(
                        "change_password",
                        e.message ?: "Failed to change password"
                    )
                )
            }
        }

    /**
     * The query is handed unchanged to searchUsersResult, which runs on the IO dispatcher.
     */
    override suspend fun searchUsers(query: String): Result<List<User>> = withContext(Dispatchers.IO) {
        searchUsersResult(query)
    }
}
