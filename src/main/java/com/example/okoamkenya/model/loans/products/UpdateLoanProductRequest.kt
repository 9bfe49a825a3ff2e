/*
 * Carries the values for changing a loan product, with every field nullable so a caller can leave
 * any of them empty.
 */
package com.example.okoamkenya.model.loans.products

/**
 * Only interestFeeFlat and allowEarlyPayment have defaults, so leaving them out gives 100.0 and
 * true rather than null; every other argument must be passed, even if as null.
 */
data class UpdateLoanProductRequest(
    val name: String?,
    val description: String?,
    val shortDescription: String?,
    val minAmount: Double?,
    val maxAmount: Double?,
    val interestRate: Double?,
    val interestRatePeriod: String?,
    val repaymentFrequency: String?,
    val interestRateType: String?,
    val processingFeeFlat: Double?,
    val processingFeePercentage: Double?,
    val interestFeeFlat: Double? = 100.0,
    val minDurationMonths: Int?,
    val maxDurationMonths: Int?,
    val requirements: List<String>?,
    val features: List<String>?,
    val benefits: List<String>?,
    val requiresCollateral: Boolean?,
    val requiresGuarantor: Boolean?,
    val allowEarlyPayment: Boolean? = true,
    val iconName: String?
)
