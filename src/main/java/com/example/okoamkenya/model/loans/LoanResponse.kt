/*
 * Carries one loan together with a flag telling whether the request succeeded.
 */
package com.example.okoamkenya.model.loans

data class LoanResponse(
	val success: Boolean,
	val loan: Loan
)
