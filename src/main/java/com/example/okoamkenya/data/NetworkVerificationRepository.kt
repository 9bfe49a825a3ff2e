/*
 * Adapts VerificationRepository to VerificationApiService, returning each response body unchanged;
 * every call is authorized.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.model.verification.ResendOtpResponse
import com.example.okoamkenya.model.verification.SendOtpRequest
import com.example.okoamkenya.model.verification.SendOtpResponse
import com.example.okoamkenya.model.verification.VerificationStatusResponse
import com.example.okoamkenya.model.verification.VerifyOtpRequest
import com.example.okoamkenya.model.verification.VerifyOtpResponse
import com.example.okoamkenya.network.VerificationApiService
import retrofit2.Response

/**
 * VerificationRepository over VerificationApiService (see apiCall). Other error statuses fail
 * with the server's message, so texts such as "Invalid OTP" reach the screen.
 */
class NetworkVerificationRepository(
    private val apiService: VerificationApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper = ExceptionMapper()
) : VerificationRepository {

    /**
     * A body that is not JSON, or JSON without a message, becomes the exception message as is; a
     * missing body gives "Verification request failed".
     */
    private suspend fun <T> request(call: suspend (String) -> Response<T>): Result<T> =
        apiCall(tokenManager, exceptionMapper, { _, body ->
            Exception(serverMessage(body) ?: "Verification request failed")
        }, call) { it }

    override suspend fun getVerificationStatus(): Result<VerificationStatusResponse> =
        request { apiService.getVerificationStatus(it) }

    /**
     * Sends the email given here; resendEmailOtp below sends only the token.
     */
    override suspend fun sendEmailOtp(email: String): Result<SendOtpResponse> =
        request { apiService.sendEmailOtp(it, SendOtpRequest(email)) }

    /**
     * The email and code travel together in VerifyOtpRequest; a wrong code fails through mapError
     * with the server's text.
     */
    override suspend fun verifyEmailOtp(email: String, code: String): Result<VerifyOtpResponse> =
        request { apiService.verifyEmailOtp(it, VerifyOtpRequest(email, code)) }

    override suspend fun resendEmailOtp(): Result<ResendOtpResponse> =
        request { apiService.resendEmailOtp(it) }
}
