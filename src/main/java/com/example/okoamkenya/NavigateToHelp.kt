/*
 * Function value that delegates to AppState.navigateToHelp with the entry it is given.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToHelp(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToHelp(entry)
    }
}
