/*
 * Splits the next payment into total, principal and interest, with its due date kept as text.
 */
package com.example.okoamkenya.model.loans

data class NextPaymentBreakdown(
	val totalAmount: Double,
	val principalPortion: Double,
	val interestPortion: Double,
	val dueDate: String
)
