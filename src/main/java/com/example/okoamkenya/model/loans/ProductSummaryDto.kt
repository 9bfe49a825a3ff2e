/*
 * Summarizes a loan product: its interest rate as a number and as display text, with period,
 * frequency and fees as strings.
 */
package com.example.okoamkenya.model.loans

data class ProductSummaryDto(
	val id: Int,
	val name: String,
	val interestRate: Double,
	val interestRatePeriod: String,
	val interestRateDisplay: String,
	val repaymentFrequency: String,
	val processingFees: String,
	val interestFees: String
)
