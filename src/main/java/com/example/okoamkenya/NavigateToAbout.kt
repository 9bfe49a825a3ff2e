/*
 * Wraps AppState.navigateToAbout as a function value that forwards the back stack entry unchanged.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToAbout(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToAbout(entry)
    }
}
