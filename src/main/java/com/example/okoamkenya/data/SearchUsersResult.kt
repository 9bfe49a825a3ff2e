/*
 * Searches users by a text query for the signed-in session and turns each result DTO into a User.
 * The query and the token manager are checked before the API is called with a bearer header. Every
 * failure becomes a Result failure. A 401 also calls clearAll on the token manager, so later calls
 * see an unauthenticated state.
 */
package com.example.okoamkenya.data

import android.util.Log

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.auth.User

import java.io.IOException

private const val TAG = "AuthRepository"

internal suspend fun NetworkAuthRepository.searchUsersResult(query: String): Result<List<User>> {
        return try {
            // Blank queries and queries shorter than two characters return an empty list without a
            // network call. Length is checked before trimming, so " a" (length 2) passes and is
            // sent as "a".
            if (query.isBlank() || query.length < 2) {
                return Result.success(emptyList())
            }

            // Failing isAuthenticated yields Unauthenticated, while a null token fetched after
            // that check yields SessionExpired.
            if (!tokenManager.isAuthenticated()) {
                Log.w(TAG, "Attempted to search users while unauthenticated")
                return Result.failure(AuthException.Unauthenticated)
            }

            val token = tokenManager.getAccessToken()
                ?: return Result.failure(AuthException.SessionExpired)

            Log.d(TAG, "Searching users with query: $query")

            val response = apiService.searchUsers(
                authHeader = "Bearer $token",
                query = query.trim()
            )

            if (response.isSuccessful && response.body() != null) {
                val searchResponse = response.body()!!
                // The role comes from isAgent, so true gives "AGENT" and false gives "USER". The
                // status is fixed at "ACTIVE". All arguments are positional, so their order must
                // match the User constructor exactly.
                val users = searchResponse.users.map { dto ->
                    // Search results carry only basic profile data; the rest stays empty
                    User(
                        dto.id,
                        dto.firstName,
                        dto.lastName,
                        dto.email,
                        dto.phoneNumber,
                        null, null, null, null, null, null, null,
                        if (dto.isAgent) "AGENT" else "USER",
                        "ACTIVE",
                        dto.emailVerified,
                        false,
                        null,
                        "LOCAL",
                        true,
                        null, null, null, null, null, null, null, null, null, null,
                        "",
                        "",
                        null, null, null
                    )
                }
                Log.d(TAG, "Found ${users.size} users matching query")
                Result.success(users)
            } else {
                when (response.code()) {
                    // 401 is listed before the 400..499 range because when takes the first
                    // matching branch. In the other order, a 401 would go to the mapper and the
                    // stored tokens would not be cleared.
                    401 -> {
                        Log.w(TAG, "Session expired during user search")
                        tokenManager.clearAll()
                        Result.failure(AuthException.SessionExpired)
                    }
                    in 400..499 -> {
                        val errorBody = response.errorBody()?.string()
                        val exception = exceptionMapper.mapAuthException(response.code(), errorBody)
                        Log.e(TAG, "User search failed: ${exception.message}")
                        Result.failure(exception)
                    }
                    else -> {
                        Log.e(TAG, "Server error during user search: ${response.code()}")
                        Result.failure(NetworkException.ServerError)
                    }
                }
            }
        } catch (e: IOException) {
            // IOException is caught before Exception so that connection problems reach the network
            // mapper rather than becoming a "search_users" validation error.
            Log.e(TAG, "Network error during user search", e)
            Result.failure(exceptionMapper.mapNetworkException(e))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during user search", e)
            Result.failure(
                AuthException.ValidationError(
                    field = "search_users",
                    reason = e.message ?: "Failed to search users"
                )
            )
        }
    }
