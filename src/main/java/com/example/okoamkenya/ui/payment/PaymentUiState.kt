/*
 * Holds everything the payment screen shows for one loan as one immutable snapshot, so each change
 * produces a new copy.
 */
package com.example.okoamkenya.ui.payment

import com.example.okoamkenya.model.loans.Loan
import com.example.okoamkenya.model.payments.PaymentInfo
import com.example.okoamkenya.model.payments.PaymentScheduleItem

/**
 * Loading, paying, history and the record-payment dialog each keep their own flags and error, so a
 * failure in one leaves the others intact. isLoading starts true, and the amount and phone number
 * are kept as typed text.
 */
data class PaymentUiState(
    val isLoading: Boolean = true,
    val isSessionExpired: Boolean = false,
    val userName: String = "",
    val isAdmin: Boolean = false,
    val loanDetail: Loan? = null,
    val error: String? = null,
    val paymentAmount: String = "",
    val phoneNumber: String = "",
    val isProcessingPayment: Boolean = false,
    val paymentSuccess: Boolean = false,
    val isLoadingHistory: Boolean = false,
    val paymentHistory: List<PaymentInfo> = emptyList(),
    val paymentSchedule: List<PaymentScheduleItem> = emptyList(),
    val historyError: String? = null,
    val showRecordPaymentDialog: Boolean = false,
    val isRecordingPayment: Boolean = false,
    val recordPaymentSuccess: Boolean = false,
    val recordPaymentError: String? = null,
)
