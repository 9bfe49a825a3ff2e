package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Loan id is an Int here, whereas the payment wrappers take String ids.
 */
internal class NavigateToLoanDetails(private val receiver: AppState) : (Int, NavBackStackEntry) -> Unit {
    override fun invoke(loanId: Int, entry: NavBackStackEntry) {
        receiver.navigateToLoanDetails(loanId, entry)
    }
}
