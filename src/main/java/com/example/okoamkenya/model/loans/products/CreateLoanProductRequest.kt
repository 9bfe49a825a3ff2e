/*
 * Holds the input for creating a loan product: amount and month-duration bounds, interest terms,
 * fees and optional text lists. Interest period, repayment frequency and rate type are plain
 * strings, so nothing here checks them against InterestRatePeriod.
 */
package com.example.okoamkenya.model.loans.products

/**
 * Omitted fee fields default to 100.0, 2.0 and 100.0, and early payment to true; an explicit null
 * still replaces those defaults.
 */
data class CreateLoanProductRequest(
    val name: String,
    val description: String,
    val shortDescription: String?,
    val minAmount: Double,
    val maxAmount: Double,
    val interestRate: Double,
    val interestRatePeriod: String, // PER_DAY, PER_WEEK, PER_MONTH, PER_YEAR
    val repaymentFrequency: String,
    val interestRateType: String,
    val processingFeeFlat: Double? = 100.0,
    val processingFeePercentage: Double? = 2.0,
    val interestFeeFlat: Double? = 100.0,
    val minDurationMonths: Int,
    val maxDurationMonths: Int,
    val requirements: List<String>?,
    val features: List<String>?,
    val benefits: List<String>?,
    val requiresCollateral: Boolean,
    val requiresGuarantor: Boolean,
    val allowEarlyPayment: Boolean = true,
    val iconName: String?
)
