/*
 * Holds a list of loans with a success flag and a separately supplied total count.
 */
package com.example.okoamkenya.model.loans

data class LoansResponse(
	val success: Boolean,
	val loans: List<Loan>,
	val total: Int
)
