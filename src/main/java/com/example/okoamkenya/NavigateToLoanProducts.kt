/*
 * Turns AppState.navigateToLoanProducts into a function of one back stack entry and forwards that
 * entry directly.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToLoanProducts(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToLoanProducts(entry)
    }
}
