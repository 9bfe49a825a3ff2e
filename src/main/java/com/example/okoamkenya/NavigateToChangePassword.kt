/*
 * Function value that forwards the back stack entry to AppState.navigateToChangePassword without
 * checks.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToChangePassword(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToChangePassword(entry)
    }
}
