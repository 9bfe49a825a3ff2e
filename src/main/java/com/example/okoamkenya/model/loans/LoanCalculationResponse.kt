/*
 * Bundles a success flag with a calculation result and a product summary.
 */
package com.example.okoamkenya.model.loans

data class LoanCalculationResponse(
	val success: Boolean,
	val calculation: CalculationDto,
	val product: ProductSummaryDto
)
