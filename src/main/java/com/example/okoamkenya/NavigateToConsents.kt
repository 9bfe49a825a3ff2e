/*
 * Wraps AppState so that a navigation callback taking a back-stack entry is forwarded to
 * navigateToConsents.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Calls navigateToConsents, which opens the loan offers ("consents"), not the notifications list
 * of navigateToNotificationsRoute.
 */
internal class NavigateToConsents(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToConsents(entry)
    }
}
