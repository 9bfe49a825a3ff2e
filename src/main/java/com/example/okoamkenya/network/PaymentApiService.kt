/*
 * Retrofit contract for loan payments: starting a payment and checking its status, recording a
 * payment, and reading a loan's payment history and schedule. Every call sends the Authorization
 * value as given. A non-2xx status comes back as an unsuccessful Response rather than an
 * exception.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.model.payments.InitiatePaymentRequest
import com.example.okoamkenya.model.payments.InitiatePaymentResponse
import com.example.okoamkenya.model.payments.PaymentListResponse
import com.example.okoamkenya.model.payments.PaymentScheduleResponse
import com.example.okoamkenya.model.payments.PaymentStatusResponse
import com.example.okoamkenya.model.payments.RecordPaymentRequest
import com.example.okoamkenya.model.payments.RecordPaymentResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * getMyPayments and getPayments both require a non-null loanId query value and return
 * PaymentListResponse. They differ only in path, payments/my versus payments.
 */
interface PaymentApiService {
    @POST("payments/initiate")
    suspend fun initiatePayment(
        @Header("Authorization") token: String,
        @Body request: InitiatePaymentRequest
    ): Response<InitiatePaymentResponse>
    
    /**
     * The status is fetched by id in the path. Nothing here retries or waits, so any polling loop
     * is up to the caller.
     */
    @GET("payments/status/{paymentId}")
    suspend fun checkPaymentStatus(
        @Header("Authorization") token: String,
        @Path("paymentId") paymentId: String
    ): Response<PaymentStatusResponse>
    
    // Record a payment
    @POST("payments/record")
    suspend fun recordPayment(
        @Header("Authorization") token: String,
        @Body request: RecordPaymentRequest
    ): Response<RecordPaymentResponse>
    
    // Get payment history for a loan
    @GET("payments/my")
    suspend fun getMyPayments(
        @Header("Authorization") token: String,
        @Query("loanId") loanId: String
    ): Response<PaymentListResponse>
    
    // Get payment schedule for a loan
    @GET("payments/schedule/{loanId}")
    suspend fun getPaymentSchedule(
        @Header("Authorization") token: String,
        @Path("loanId") loanId: String
    ): Response<PaymentScheduleResponse>
    
    // Get all payments
    @GET("payments")
    suspend fun getPayments(
        @Header("Authorization") token: String,
        @Query("loanId") loanId: String
    ): Response<PaymentListResponse>
}
