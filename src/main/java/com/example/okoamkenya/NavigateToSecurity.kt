/*
 * Wraps AppState.navigateToSecurity as a function value that forwards its back stack entry
 * unchanged.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToSecurity(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToSecurity(entry)
    }
}
