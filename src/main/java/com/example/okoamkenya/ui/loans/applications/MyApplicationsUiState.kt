/*
 * Holds list-screen state; defaults start loading with no applications, no error, not refreshing,
 * and a blank first name.
 */
package com.example.okoamkenya.ui.loans.applications

import unnamed.LoanApplication

data class MyApplicationsUiState(
    val isLoading: Boolean = true,
    val applications: List<LoanApplication> = emptyList(),
    val error: String? = null,
    val isRefreshing: Boolean = false,
    val sessionExpired: Boolean = false,
    val firstName: String = ""
)
