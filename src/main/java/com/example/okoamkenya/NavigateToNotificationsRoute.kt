package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Calls navigateToNotificationsRoute, not navigateToConsents; keep the two wrappers distinct.
 */
internal class NavigateToNotificationsRoute(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToNotificationsRoute(entry)
    }
}
