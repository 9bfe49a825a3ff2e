/*
 * Snapshot of the loan products screen; it starts in initial loading with no products, no error
 * and no user name.
 */
package com.example.okoamkenya.ui.loans.products

import com.example.okoamkenya.model.loans.products.LoanProduct

data class LoanProductsUiState(
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val loanProducts: List<LoanProduct> = emptyList(),
    val screenError: LoanProductsError? = null,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
