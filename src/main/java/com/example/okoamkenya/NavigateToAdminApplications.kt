/*
 * Forwards a back stack entry to AppState.navigateToAdminApplications, so the receiver can be
 * passed as a one-argument function value.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToAdminApplications(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToAdminApplications(entry)
    }
}
