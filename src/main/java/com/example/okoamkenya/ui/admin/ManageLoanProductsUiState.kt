/*
 * An immutable snapshot of the admin loan product screen, which starts out loading, with an empty
 * list and no user name.
 */
package com.example.okoamkenya.ui.admin

import com.example.okoamkenya.model.loans.products.LoanProduct

data class ManageLoanProductsUiState(
    val isLoading: Boolean = true,
    val products: List<LoanProduct> = emptyList(),
    val error: String? = null,
    val isRefreshing: Boolean = false,
    val showInactive: Boolean = false,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
