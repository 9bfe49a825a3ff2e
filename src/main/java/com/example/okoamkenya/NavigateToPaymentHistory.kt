/*
 * Passes a String loan id and the entry to AppState.navigateToPaymentHistory; the id is not
 * checked here.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToPaymentHistory(private val receiver: AppState) : (String, NavBackStackEntry) -> Unit {
    override fun invoke(loanId: String, entry: NavBackStackEntry) {
        receiver.navigateToPaymentHistory(loanId, entry)
    }
}
