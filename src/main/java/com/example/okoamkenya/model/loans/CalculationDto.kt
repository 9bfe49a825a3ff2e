/*
 * Holds a loan calculation as read from JSON and turns it into the LoanCalculation model. Gson
 * matches each JSON key to a property through its @SerializedName annotation. toLoanCalculation
 * then copies every mapped value by name into LoanCalculation, and converts the nested
 * early-payment savings object only when one is present.
 */
package com.example.okoamkenya.model.loans

import com.google.gson.annotations.SerializedName

/**
 * The two trailing properties are nullable with null defaults, so a calculation without
 * early-payment details can still be built in Kotlin code; the other properties have no defaults
 * and must all be supplied.
 */
data class CalculationDto(
    @SerializedName("requestedAmount") val requestedAmount: Double,
    @SerializedName("disbursedAmount") val disbursedAmount: Double,
    @SerializedName("processingFeeFlat") val processingFeeFlat: Double,
    @SerializedName("processingFeePercentage") val processingFeePercentage: Double,
    @SerializedName("processingFeePercentageAmount") val processingFeePercentageAmount: Double,
    @SerializedName("totalProcessingFee") val totalProcessingFee: Double,
    @SerializedName("interestFeeFlat") val interestFeeFlat: Double,
    @SerializedName("interestRatePercentage") val interestRatePercentage: Double,
    @SerializedName("interestRatePeriod") val interestRatePeriod: String,
    @SerializedName("dailyInterestRate") val dailyInterestRate: Double,
    @SerializedName("totalInterestOwed") val totalInterestOwed: Double,
    @SerializedName("totalPrincipalOwed") val totalPrincipalOwed: Double,
    @SerializedName("totalAmountOwed") val totalAmountOwed: Double,
    @SerializedName("numberOfPayments") val numberOfPayments: Int,
    @SerializedName("scheduledPaymentAmount") val scheduledPaymentAmount: Double,
    @SerializedName("repaymentFrequency") val repaymentFrequency: String,
    @SerializedName("totalLoanDays") val totalLoanDays: Int,
    @SerializedName("earlyPaymentEnabled") val earlyPaymentEnabled: Boolean,
    @SerializedName("earlyPaymentSavings") val earlyPaymentSavings: EarlyPaymentSavingsDto? = null,
    @SerializedName("earlyPaymentExplanation") val earlyPaymentExplanation: String? = null
) {
    // Builds the model with named arguments, so the order of LoanCalculation's parameters does not
    // matter; amounts pass through unchanged, with no rounding or recomputation here.
    fun toLoanCalculation(): LoanCalculation {
        // A null earlyPaymentSavings stays null through the safe call instead of invoking toModel.
        return LoanCalculation(
            requestedAmount = requestedAmount,
            disbursedAmount = disbursedAmount,
            processingFeeFlat = processingFeeFlat,
            processingFeePercentage = processingFeePercentage,
            processingFeePercentageAmount = processingFeePercentageAmount,
            totalProcessingFee = totalProcessingFee,
            interestFeeFlat = interestFeeFlat,
            interestRatePercentage = interestRatePercentage,
            interestRatePeriod = interestRatePeriod,
            dailyInterestRate = dailyInterestRate,
            totalInterestOwed = totalInterestOwed,
            totalPrincipalOwed = totalPrincipalOwed,
            totalAmountOwed = totalAmountOwed,
            numberOfPayments = numberOfPayments,
            scheduledPaymentAmount = scheduledPaymentAmount,
            repaymentFrequency = repaymentFrequency,
            totalLoanDays = totalLoanDays,
            earlyPaymentEnabled = earlyPaymentEnabled,
            earlyPaymentSavings = earlyPaymentSavings?.toModel()
        )
    }
}
