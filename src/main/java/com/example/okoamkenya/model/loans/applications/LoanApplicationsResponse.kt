/*
 * Carries a list of applications with a success flag and a total count.
 */
package com.example.okoamkenya.model.loans.applications

import unnamed.LoanApplication

data class LoanApplicationsResponse(
    val success: Boolean,
    val applications: List<LoanApplication>,
    val total: Int
)
