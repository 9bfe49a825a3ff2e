/*
 * Packs AppState.navigateToApplyLoan into a five-argument function value. Only productId is
 * required; amount, term and frequency may be null and reach AppState as given.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry
import com.example.okoamkenya.model.loans.products.RepaymentFrequency

internal class NavigateToApplyLoan(private val receiver: AppState) :
    (Int, Double?, Int?, RepaymentFrequency?, NavBackStackEntry) -> Unit {
    override fun invoke(
        productId: Int,
        amount: Double?,
        term: Int?,
        frequency: RepaymentFrequency?,
        entry: NavBackStackEntry
    ) {
        receiver.navigateToApplyLoan(productId, amount, term, frequency, entry)
    }
}
