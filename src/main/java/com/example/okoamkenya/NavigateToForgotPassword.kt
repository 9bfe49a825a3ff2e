/*
 * Wraps AppState.navigateToForgotPassword as a function value; the entry reaches it unchanged.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToForgotPassword(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToForgotPassword(entry)
    }
}
