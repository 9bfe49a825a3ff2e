/*
 * Adapts PaymentRepository to PaymentApiService. Every call is authorized through apiCall, and
 * every method except recordPayment returns the response as received.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.model.payments.InitiatePaymentRequest
import com.example.okoamkenya.model.payments.InitiatePaymentResponse
import com.example.okoamkenya.model.payments.PaymentInfo
import com.example.okoamkenya.model.payments.PaymentListResponse
import com.example.okoamkenya.model.payments.PaymentScheduleResponse
import com.example.okoamkenya.model.payments.PaymentStatusResponse
import com.example.okoamkenya.model.payments.RecordPaymentRequest
import com.example.okoamkenya.network.PaymentApiService
import retrofit2.Response

/**
 * PaymentRepository over PaymentApiService (see apiCall). Other error statuses fail with the
 * server's message.
 */
class NetworkPaymentRepository(
    private val apiService: PaymentApiService,
    private val tokenManager: TokenManager,
    private val exceptionMapper: ExceptionMapper = ExceptionMapper()
) : PaymentRepository {

    /**
     * mapError ignores the status code. A 400 with body {"message":"Amount too low"} fails as
     * Exception("Amount too low"), a non-JSON body becomes the message as is, and no body gives
     * "Payment request failed".
     */
    private suspend fun <T, R> request(call: suspend (String) -> Response<T>, onSuccess: (T) -> R): Result<R> =
        apiCall(tokenManager, exceptionMapper, { _, body ->
            Exception(serverMessage(body) ?: "Payment request failed")
        }, call, onSuccess)

    /**
     * Returns the full InitiatePaymentResponse; phoneNumber and amount are sent as given, with no
     * formatting or checks here.
     */
    override suspend fun initiatePayment(
        loanId: String,
        amount: Double,
        phoneNumber: String,
        notes: String?
    ): Result<InitiatePaymentResponse> =
        request({ apiService.initiatePayment(it, InitiatePaymentRequest(loanId, amount, phoneNumber, notes)) }) { it }

    override suspend fun checkPaymentStatus(paymentId: String): Result<PaymentStatusResponse> =
        request({ apiService.checkPaymentStatus(it, paymentId) }) { it }

    /**
     * getMyPayments and getPayments take the same loanId and yield the same PaymentListResponse
     * but call different endpoints; the types cannot tell them apart, so choose by endpoint.
     */
    override suspend fun getMyPayments(loanId: String): Result<PaymentListResponse> =
        request({ apiService.getMyPayments(it, loanId) }) { it }

    override suspend fun getPayments(loanId: String): Result<PaymentListResponse> =
        request({ apiService.getPayments(it, loanId) }) { it }

    override suspend fun getPaymentSchedule(loanId: String): Result<PaymentScheduleResponse> =
        request({ apiService.getPaymentSchedule(it, loanId) }) { it }

    /**
     * Unlike the other methods, keeps only the response's payment field; reference and notes may
     * be null.
     */
    override suspend fun recordPayment(
        loanId: String,
        amount: Double,
        method: String,
        reference: String?,
        notes: String?
    ): Result<PaymentInfo> =
        request({ apiService.recordPayment(it, RecordPaymentRequest(loanId, amount, method, reference, notes)) }) { it.payment }
}
