/*
 * Aggregate loan counts and money totals, plus a default rate, all as plain numbers.
 */
package com.example.okoamkenya.model.loans

data class LoanStats(
	val totalLoans: Int,
	val activeLoans: Int,
	val totalDisbursed: Double,
	val totalRepaid: Double,
	val totalOutstanding: Double,
	val defaultRate: Double
)
