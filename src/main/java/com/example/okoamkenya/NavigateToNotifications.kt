package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Calls navigateToNotifications, which is a separate AppState method from
 * navigateToNotificationsRoute.
 */
internal class NavigateToNotifications(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToNotifications(entry)
    }
}
