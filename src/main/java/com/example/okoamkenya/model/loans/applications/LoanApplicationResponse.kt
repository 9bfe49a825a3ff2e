/*
 * Wraps a single LoanApplication with a success flag and an optional message that defaults to
 * null.
 */
package com.example.okoamkenya.model.loans.applications

import unnamed.LoanApplication

data class LoanApplicationResponse(
    val success: Boolean,
    val application: LoanApplication,
    val message: String? = null
)
