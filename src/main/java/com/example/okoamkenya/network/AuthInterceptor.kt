/*
 * OkHttp interceptor that attaches the stored access token to outgoing requests and reports
 * expired sessions.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.data.TokenManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored access token as a Bearer header when the request has none, and reports every
 * 401 reply through onUnauthorized. The reply itself is passed on unchanged.
 */
class AuthInterceptor(
    private val tokenManager: TokenManager,
    private val onUnauthorized: () -> Unit
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = tokenManager.getAccessToken()
        // A request that already has an Authorization header, such as one from the service
        // methods, is sent as is. With no stored token, the request also goes out unchanged.
        val response = chain.proceed(
            if (token == null || request.header("Authorization") != null) request
            else request.newBuilder().header("Authorization", "Bearer $token").build()
        )
        // The callback runs inside the network call, before the response returns to the caller. It
        // fires even for a request whose header was supplied by the caller.
        if (response.code == 401) onUnauthorized()
        return response
    }
}
