/*
 * Provides the shared request pipeline for the network repositories. Each repository passes a call
 * lambda, which receives the Authorization value, and a mapper for its own error statuses.
 * serverMessage turns raw error bodies into readable text for those mappers.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.domain.exceptions.NetworkException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

/**
 * Runs one API call on Dispatchers.IO and returns its 2xx body, mapped by onSuccess, as a Result.
 * With a tokenManager, the stored access token is passed to the call as a Bearer header value: a
 * missing token fails as Unauthenticated without a request, and a 401 clears stored tokens and
 * fails as SessionExpired. 5xx fails as ServerError; other error statuses go through mapError with
 * the raw error body.
 */
internal suspend fun <T, R> apiCall(
    tokenManager: TokenManager?,
    exceptionMapper: ExceptionMapper,
    mapError: (Int, String?) -> Throwable,
    call: suspend (String) -> Response<T>,
    onSuccess: (T) -> R
): Result<R> = withContext(Dispatchers.IO) {
    try {
        // With no tokenManager the call gets an empty string. The return@withContext leaves before
        // call runs, so a missing token sends nothing.
        val token = if (tokenManager == null) "" else "Bearer " + (tokenManager.getAccessToken()
            ?: return@withContext Result.failure(AuthException.Unauthenticated))
        val response = call(token)
        val body = response.body()
        when {
            // A 2xx with no body skips this branch: a 204, for example, reaches else and fails as
            // mapError(204, null), since Retrofit gives no errorBody for a success.
            response.isSuccessful && body != null -> Result.success(onSuccess(body))
            // Requests made without a tokenManager fall through this branch, so their 401s go to
            // mapError and stored tokens are kept.
            response.code() == 401 && tokenManager != null -> {
                tokenManager.clearAll()
                Result.failure(AuthException.SessionExpired)
            }
            response.code() >= 500 -> Result.failure(NetworkException.ServerError)
            else -> Result.failure(mapError(response.code(), response.errorBody()?.string()))
        }
    } catch (e: IOException) {
        // IOException is caught first, so connection and timeout failures go through the mapper.
        // Anything else, including a throw from onSuccess or mapError, becomes a generic Exception
        // carrying the original message.
        Result.failure(exceptionMapper.mapNetworkException(e))
    } catch (e: Exception) {
        Result.failure(Exception("Network error: ${e.message}"))
    }
}

/**
 * The "message" of a JSON error body, the raw body when it is not such JSON, or null without one.
 */
internal fun serverMessage(errorBody: String?): String? =
    errorBody?.let { runCatching { JSONObject(it).getString("message") }.getOrDefault(it) }
