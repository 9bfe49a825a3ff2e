/*
 * Declares suspend calls for a loan's payments: starting a payment with a phone number, checking
 * its status by payment id, listing payments and the schedule, and recording a payment with a
 * method and reference. Every call returns a Result, so callers handle failure as a value.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.model.payments.InitiatePaymentResponse
import com.example.okoamkenya.model.payments.PaymentInfo
import com.example.okoamkenya.model.payments.PaymentListResponse
import com.example.okoamkenya.model.payments.PaymentScheduleResponse
import com.example.okoamkenya.model.payments.PaymentStatusResponse

interface PaymentRepository {
    suspend fun initiatePayment(
        loanId: String,
        amount: Double,
        phoneNumber: String,
        notes: String?
    ): Result<InitiatePaymentResponse>

    suspend fun checkPaymentStatus(paymentId: String): Result<PaymentStatusResponse>

    suspend fun getMyPayments(loanId: String): Result<PaymentListResponse>

    suspend fun getPayments(loanId: String): Result<PaymentListResponse>

    suspend fun getPaymentSchedule(loanId: String): Result<PaymentScheduleResponse>

    suspend fun recordPayment(
        loanId: String,
        amount: Double,
        method: String,
        reference: String?,
        notes: String?
    ): Result<PaymentInfo>
}
