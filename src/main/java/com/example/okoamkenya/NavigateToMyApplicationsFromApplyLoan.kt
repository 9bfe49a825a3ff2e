/*
 * Function value that hands its back stack entry to AppState.navigateToMyApplicationsFromApplyLoan
 * and returns nothing.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToMyApplicationsFromApplyLoan(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToMyApplicationsFromApplyLoan(entry)
    }
}
