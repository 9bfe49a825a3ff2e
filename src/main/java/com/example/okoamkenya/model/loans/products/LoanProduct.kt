/*
 * Holds one loan product's limits, fees, rate terms and application counts, and turns them into
 * display text and an approval percentage. The display methods only read fields and keep no state,
 * so they can be called in any order.
 */
package com.example.okoamkenya.model.loans.products

import com.example.okoamkenya.model.loans.InterestRateType

data class LoanProduct(
    val id: Int,
    val code: String,
    val name: String,
    val description: String,
    val shortDescription: String?,
    val minAmount: Double,
    val maxAmount: Double,
    val interestRate: Double,
    val interestFeeFlat: Double,
    val interestRatePeriod: InterestRatePeriod,
    val interestRateType: InterestRateType,
    val repaymentFrequency: RepaymentFrequency,
    val minDurationMonths: Int,
    val maxDurationMonths: Int,
    val minMonthlyIncome: Double?,
    val processingFeePercentage: Double?,
    val processingFeeFlat: Double?,
    val requirements: List<String>?,
    val features: List<String>?,
    val benefits: List<String>?,
    val requiresCollateral: Boolean,
    val requiresGuarantor: Boolean,
    val status: LoanProductStatus,
    val imageUrl: String?,
    val iconName: String?,
    val displayOrder: Int,
    val totalApplications: Int,
    val approvedApplications: Int,
    val createdAt: String,
    val allowEarlyPayment: Boolean = true // Default to true if missing

) {
    /**
     * Gives approved over total applications as a percentage, e.g. 30 of 120 gives 25.0; zero
     * applications give 0.0 instead of a division by zero.
     */
    fun getApprovalRate(): Double {
        return if (totalApplications == 0) 0.0 else (approvedApplications.toDouble() / totalApplications.toDouble()) * 100
    }

    fun getInterestRateDisplay(): String {
        return "${interestRate}% ${interestRatePeriod.toDisplayString()}"
    }

    fun getProcessingFeesDisplay(): String {
        // toInt truncates, so a flat fee of 150.75 shows as "KES 150".
        val flatFee = "KES ${processingFeeFlat?.toInt()}"
        // The percentage shows as given and is left out when null, e.g. 2.5 shows as " + 2.5%".
        val percentageFee = processingFeePercentage?.let { " + $it%" } ?: ""
        return "$flatFee$percentageFee"
    }

    fun getInterestFeesDisplay(): String {
        val flatFees = "KES ${interestFeeFlat.toInt()}"
        // The flat fee is truncated while the rate keeps its Double form, e.g. 5.0 shows as
        // "5.0%".
        return "$flatFees + $interestRate% ${interestRatePeriod.toDisplayString()}"
    }

}
