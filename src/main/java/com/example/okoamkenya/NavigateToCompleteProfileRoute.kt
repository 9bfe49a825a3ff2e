/*
 * Lets AppState.navigateToCompleteProfileRoute be passed as a function of one back stack entry.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToCompleteProfileRoute(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToCompleteProfileRoute(entry)
    }
}
