/*
 * Declares the verification calls: reading the status, and sending, checking and resending an
 * email one-time code, each wrapped in a Result.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.model.verification.ResendOtpResponse
import com.example.okoamkenya.model.verification.SendOtpResponse
import com.example.okoamkenya.model.verification.VerificationStatusResponse
import com.example.okoamkenya.model.verification.VerifyOtpResponse

interface VerificationRepository {
    suspend fun getVerificationStatus(): Result<VerificationStatusResponse>

    suspend fun sendEmailOtp(email: String): Result<SendOtpResponse>

    /**
     * Checking needs the email with the code, while resending takes no email.
     */
    suspend fun verifyEmailOtp(
        email: String,
        code: String
    ): Result<VerifyOtpResponse>

    suspend fun resendEmailOtp(): Result<ResendOtpResponse>
}
