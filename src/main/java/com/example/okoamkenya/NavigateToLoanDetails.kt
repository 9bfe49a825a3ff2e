package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Takes the loan product's Int id, whereas the payment wrappers take String loan ids.
 */
internal class NavigateToLoanDetails(private val receiver: AppState) : (Int, NavBackStackEntry) -> Unit {
    override fun invoke(productId: Int, entry: NavBackStackEntry) {
        receiver.navigateToLoanDetails(productId, entry)
    }
}
