package com.example.okoamkenya.ui.loans

import com.example.okoamkenya.model.loans.Loan

/**
 * The defaults describe the first frame: initial loading is on, with no loans and no error.
 */
data class MyLoansUiState(
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val loans: List<Loan> = emptyList(),
    val screenError: MyLoansError? = null,
    val snackbarMessage: String? = null,
    val sessionExpired: Boolean = false,
    val userName: String = "",
)
