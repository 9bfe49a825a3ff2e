/*
 * Loans screen state starts in loading with no loans, no error, no snackbar and an empty user
 * name.
 */
package com.example.okoamkenya.ui.loans

import com.example.okoamkenya.model.loans.Loan

data class MyLoansUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val loans: List<Loan> = emptyList(),
    val error: MyLoansError? = null,
    val snackbar: String? = null,
    val sessionExpired: Boolean = false,
    val userName: String = "",
)
