package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Loan id stays a String here, unlike NavigateToLoanDetails, which takes an Int product id.
 */
internal class NavigateToLoanPayment(private val receiver: AppState) : (String, NavBackStackEntry) -> Unit {
    override fun invoke(loanId: String, entry: NavBackStackEntry) {
        receiver.navigateToLoanPayment(loanId, entry)
    }
}
