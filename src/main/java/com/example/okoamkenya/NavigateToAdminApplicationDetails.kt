/*
 * Wraps AppState.navigateToAdminApplicationDetails as a two-argument function value; the
 * application id and the entry pass through unchanged and in order.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToAdminApplicationDetails(private val receiver: AppState) : (String, NavBackStackEntry) -> Unit {
    override fun invoke(applicationId: String, entry: NavBackStackEntry) {
        receiver.navigateToAdminApplicationDetails(applicationId, entry)
    }
}
