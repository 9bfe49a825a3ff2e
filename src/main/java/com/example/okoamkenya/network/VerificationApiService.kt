/*
 * Declares Retrofit suspend endpoints for email and phone one-time-code verification, plus a
 * status lookup. Every call takes the Authorization header value as a plain string, so callers
 * must pass it already formatted. Each call returns a retrofit2 Response, which leaves checking
 * the HTTP status and reading the error body to the caller. Email has send, verify and resend,
 * while phone has only send and verify.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.model.verification.ResendOtpResponse
import com.example.okoamkenya.model.verification.SendOtpRequest
import com.example.okoamkenya.model.verification.SendOtpResponse
import com.example.okoamkenya.model.verification.VerificationStatusResponse
import com.example.okoamkenya.model.verification.VerifyOtpRequest
import com.example.okoamkenya.model.verification.VerifyOtpResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Paths are relative, so they resolve against the base URL of the Retrofit instance that builds
 * this interface. A non-2xx reply comes back as a Response rather than an exception, but transport
 * failures still throw from the suspend call.
 */
interface VerificationApiService {

    // Request email OTP
    @POST("verification/email/send-otp")
    suspend fun sendEmailOtp(
        @Header("Authorization") token: String,
        @Body request: SendOtpRequest
    ): Response<SendOtpResponse>

    // Verify email OTP
    @POST("verification/email/verify-otp")
    suspend fun verifyEmailOtp(
        @Header("Authorization") token: String,
        @Body request: VerifyOtpRequest
    ): Response<VerifyOtpResponse>

    // Resend email OTP
    @POST("verification/email/resend-otp")
    suspend fun resendEmailOtp(
        @Header("Authorization") token: String
    ): Response<ResendOtpResponse>

    // Request phone OTP
    @POST("verification/phone/send-otp")
    suspend fun sendPhoneOtp(
        @Header("Authorization") token: String,
        @Body request: SendOtpRequest
    ): Response<SendOtpResponse>

    // Verify phone OTP
    @POST("verification/phone/verify-otp")
    suspend fun verifyPhoneOtp(
        @Header("Authorization") token: String,
        @Body request: VerifyOtpRequest
    ): Response<VerifyOtpResponse>

    // Get verification status
    @GET("verification/status")
    suspend fun getVerificationStatus(
        @Header("Authorization") token: String
    ): Response<VerificationStatusResponse>
}
