package com.example.okoamkenya.model.loans

import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.RepaymentFrequency

/**
 * repaymentPeriod defaults to RepaymentFrequency.valueOf(repaymentFrequency), so construction
 * throws IllegalArgumentException unless repaymentFrequency exactly matches a constant name, case
 * included.
 */
data class LoanCalculation(
    // Input values
    val requestedAmount: Double,       // Amount the user asks for
    val disbursedAmount: Double,       // Amount received after processing fees

    // Fee breakdown
    val processingFeeFlat: Double,     // Fixed processing fee
    val processingFeePercentage: Double, // Processing fee as a percentage
    val processingFeePercentageAmount: Double, // Calculated percentage processing fee
    val totalProcessingFee: Double,    // Total processing fees

    // Interest breakdown
    val interestFeeFlat: Double,       // Fixed interest fee
    val interestRatePercentage: Double, // Interest rate as a percentage
    val interestRatePeriod: String,    // Period the interest rate applies to
    val dailyInterestRate: Double,     // Daily interest rate in percent

    // Repayment details
    val totalPrincipalOwed: Double,    // Principal to repay
    val totalInterestOwed: Double,     // Total interest for the full loan term
    val totalAmountOwed: Double,       // Total repayment amount

    // Payment scheduling
    val numberOfPayments: Int,         // Number of payments
    val scheduledPaymentAmount: Double, // Amount per payment
    val repaymentFrequency: String,    // "DAILY", "WEEKLY", "MONTHLY"
    val totalLoanDays: Int,            // Total days for the loan term

    // Early payment savings
    val earlyPaymentEnabled: Boolean,
    val earlyPaymentSavings: EarlyPaymentSavings? = null,

    // Values derived from the fields above by default
    val principal: Double = totalPrincipalOwed,
    val totalInterest: Double = totalInterestOwed,
    val totalAmount: Double = totalAmountOwed,
    val monthlyPayment: Double = scheduledPaymentAmount,
    val processingFee: Double = totalProcessingFee,
    val totalPayable: Double = totalAmountOwed,
    val repaymentPeriod: RepaymentFrequency = RepaymentFrequency.valueOf(repaymentFrequency)
) {
    fun getPaymentFrequencyText(): String {
        // With no else branch, a new RepaymentFrequency constant must be mapped here before this
        // compiles.
        return when (repaymentPeriod) {
            RepaymentFrequency.DAILY -> "Daily Payment"
            RepaymentFrequency.WEEKLY -> "Weekly Payment"
            RepaymentFrequency.MONTHLY -> "Monthly Payment"
        }
    }

    fun getInterestRateDisplayText(): String {
        val period = InterestRatePeriod.entries.firstOrNull { it.name == interestRatePeriod }?.toDisplayString() ?: interestRatePeriod
        return "${interestRatePercentage}% $period"
    }

    fun getSavingsExplanation(): String {
        return if (earlyPaymentEnabled && earlyPaymentSavings != null) {
            "Pay ${earlyPaymentSavings.daysEarly} days early and save KES ${formatCurrency(earlyPaymentSavings.interestSaved)}"
        } else if (earlyPaymentEnabled) {
            "Pay early to save! Interest charged only for days used."
        } else {
            ""
        }
    }

    fun getDisbursementExplanation(): String {
        return "You receive KES ${formatCurrency(disbursedAmount)} (KES ${formatCurrency(requestedAmount)} - KES ${formatCurrency(totalProcessingFee)} processing fee)"
    }

    private fun formatCurrency(amount: Double): String {
        // Rounds to whole shillings with grouping separators in the default locale, so 1234.5
        // becomes "1,235".
        return String.format("%,.0f", amount)
    }

    // Early payoff calculation
    fun estimateEarlyPayoff(daysEarly: Int): EarlyPayoffEstimate {
        val actualLoanDays = totalLoanDays - daysEarly
        // Interest is charged only for the days actually used, plus the flat fee. For example,
        // 10,000 principal at 0.1% daily over 30 days with no flat fee gives 300.
        val actualInterest = totalPrincipalOwed *
                (dailyInterestRate / 100) * actualLoanDays.toDouble() + interestFeeFlat
        val actualTotal = totalPrincipalOwed + actualInterest
        // This is negative when the shortened-term total exceeds totalAmountOwed, and only the
        // reported savings is clamped to zero.
        val interestSaved = totalAmountOwed - actualTotal

        // savingsPercentage is 0.0 when totalAmountOwed is zero or less, which avoids division by
        // zero.
        return EarlyPayoffEstimate(
            daysUsed = actualLoanDays,
            estimatedInterest = actualInterest,
            estimatedTotal = actualTotal,
            savings = interestSaved.coerceAtLeast(0.0),
            savingsPercentage = if (totalAmountOwed > 0) (interestSaved / totalAmountOwed) * 100 else 0.0
        )
    }
}
