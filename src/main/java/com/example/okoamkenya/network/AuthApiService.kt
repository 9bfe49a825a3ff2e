/*
 * Declares the Retrofit routes for accounts. These cover registration, password and Google
 * sign-in, reading and updating the profile, completing it, token refresh, logout, password
 * change, user search and password reset. Every method is a suspend call that returns the raw
 * Response, so callers read the status code and body themselves. Password reset takes three calls
 * in order: forgot-password, verify-reset-code and reset-password. Each of them sends the email
 * again, because nothing here keeps state between them.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.model.auth.AuthResponse
import com.example.okoamkenya.model.auth.ChangePasswordRequest
import com.example.okoamkenya.model.auth.CompleteProfileRequest
import com.example.okoamkenya.model.auth.CompleteProfileResponse
import com.example.okoamkenya.model.auth.GoogleAuthRequest
import com.example.okoamkenya.model.auth.LoginRequest
import com.example.okoamkenya.model.auth.MessageResponse
import com.example.okoamkenya.model.auth.ProfileResponse
import com.example.okoamkenya.model.auth.RefreshTokenRequest
import com.example.okoamkenya.model.auth.RegisterRequest
import com.example.okoamkenya.model.auth.RequestPasswordResetRequest
import com.example.okoamkenya.model.auth.RequestPasswordResetResponse
import com.example.okoamkenya.model.auth.ResetPasswordRequest
import com.example.okoamkenya.model.auth.ResetPasswordResponse
import com.example.okoamkenya.model.auth.TokenResponse
import com.example.okoamkenya.model.auth.UpdateProfileRequest
import com.example.okoamkenya.model.auth.VerifyResetOtpRequest
import com.example.okoamkenya.model.auth.VerifyResetOtpResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * As in the other services, authHeader is sent unchanged as the Authorization header, and error
 * statuses come back as a Response instead of throwing. Routes taken before sign-in carry no
 * header.
 */
interface AuthApiService {
    /**
     * register, login and googleAuth all reply with AuthResponse, so each way of signing in can be
     * handled by the same code.
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("auth/google")
    suspend fun googleAuth(@Body request: GoogleAuthRequest): Response<AuthResponse>

    /**
     * The user is identified only by the Authorization header. There is no id parameter.
     */
    @GET("auth/profile")
    suspend fun getProfile(@Header("Authorization") authHeader: String): Response<ProfileResponse>

    /**
     * PUT with a partial body. The reply type is the same ProfileResponse that getProfile returns.
     */
    @PUT("auth/profile")
    suspend fun updateProfile(
        @Header("Authorization") authHeader: String,
        @Body request: UpdateProfileRequest
    ): Response<ProfileResponse>

    /**
     * The reply carries a new access token and refresh token along with the user. Callers must
     * store both tokens, or later calls go out with the old ones.
     */
    @POST("auth/complete-profile")
    suspend fun completeProfile(
        @Header("Authorization") authHeader: String,
        @Body request: CompleteProfileRequest
    ): Response<CompleteProfileResponse>

    /**
     * Takes an Authorization header as well as the refresh token in the body.
     */
    @POST("auth/refresh-token")
    suspend fun refreshToken(
        @Header("Authorization") authHeader: String,
        @Body request: RefreshTokenRequest
    ): Response<TokenResponse>

    /**
     * Needs only the header. The reply is a MessageResponse, with no tokens.
     */
    @POST("auth/logout")
    suspend fun logout(@Header("Authorization") authHeader: String): Response<MessageResponse>

    @PUT("auth/change-password")
    suspend fun changePassword(
        @Header("Authorization") authHeader: String,
        @Body request: ChangePasswordRequest
    ): Response<MessageResponse>

    /**
     * Lives under users/, not auth/. Retrofit URL-encodes query and sends it as the query
     * parameter named query.
     */
    @GET("users/search")
    suspend fun searchUsers(
        @Header("Authorization") authHeader: String,
        @Query("query") query: String
    ): Response<SearchUsersResponse>

    /**
     * First reset step. It sends only the email and no header.
     */
    @POST("auth/forgot-password")
    suspend fun requestPasswordReset(
        @Body request: RequestPasswordResetRequest
    ): Response<RequestPasswordResetResponse>

    /**
     * Second reset step. The email and code checked here are sent again with the new password in
     * resetPassword.
     */
    @POST("auth/verify-reset-code")
    suspend fun verifyResetCode(@Body request: VerifyResetOtpRequest): Response<VerifyResetOtpResponse>

    /**
     * Final reset step, which also has no Authorization header.
     */
    @POST("auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ResetPasswordResponse>
}
