/*
 * Holds one loan as an immutable record of amounts, dates and status, plus read-only properties
 * that turn its status and disbursement fields into display text or flags. Each derived property
 * reads only this instance's fields, so it is recomputed on every access.
 */
package com.example.okoamkenya.model.loans

import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.loans.products.LoanProduct

/**
 * Unlike the other nullable fields, paidOffDate has no default, so every caller must pass it, even
 * as null.
 */
data class Loan(
    val id: String,
    val loanNumber: String,
    val userId: String,
    val loanProductId: Int,
    val loanProduct: LoanProduct?,
    val principal: Double,
    val interestRate: Double,
    val durationMonths: Int,
    val totalAmount: Double,
    val totalAmountProjected: Double,
    val monthlyPayment: Double,
    val totalInterest: Double,
    val processingFee: Double,
    val amountPaid: Double,
    val amountDue: Double,
    val penaltyAmount: Double,
    val startDate: String,
    val endDate: String,
    val nextPaymentDate: String,
    val status: LoanStatus,
    val missedPayments: Int,
    val createdAt: String,
    val user: User,

    val totalLoanDays: Int? = null,
    val dailyInterestRate: Double? = null,
    val disbursedAmount: Double? = null,
    val paidOffDate: String?,

    val interestFeeFlat: Double? = null,
    val disbursementDate: String? = null,
    val isDisbursed: Boolean = false,
    val disbursementStatus: String? = null,
    val currentBalance: Double,
    val accruedInterest: Double,
    val daysSinceDisbursement: Int,
    val daysRemaining: Int,
    val progressPercentage: Double,
    val earlyPayoffAmount: Double,
    val isOverdue: Boolean,
    val daysOverdue: Int,
    val nextPaymentBreakdown: NextPaymentBreakdown? = null
) {
    /**
     * Reads currentBalance and stores nothing of its own.
     */
    val balance: Double get() = currentBalance

    /**
     * With no else branch, any value added to LoanStatus needs its own branch here.
     */
    val statusText: String get() = when (status) {
        LoanStatus.ACTIVE -> "Active"
        LoanStatus.PAID -> "Paid"
        LoanStatus.DEFAULTED -> "Defaulted"
        LoanStatus.WRITTEN_OFF -> "Written Off"
    }

    /**
     * Stays false for an undisbursed loan, even with positive accruedInterest, and also when the
     * interest is exactly zero.
     */
    val shouldShowInterest: Boolean get() = isDisbursed && accruedInterest > 0

    /**
     * Only the exact uppercase strings match, so null, lowercase or any other value gives "Unknown
     * Status".
     */
    val disbursementStatusText: String get() = when (disbursementStatus) {
        "PENDING" -> "Disbursement Pending"
        "COMPLETED" -> "Disbursed"
        "FAILED" -> "Disbursement Failed"
        else -> "Unknown Status"
    }
}
