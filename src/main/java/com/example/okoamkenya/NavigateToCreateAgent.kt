/*
 * Holds an AppState and forwards the entry from each invocation to its navigateToCreateAgent.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToCreateAgent(private val receiver: AppState) : (NavBackStackEntry) -> Unit {
    override fun invoke(entry: NavBackStackEntry) {
        receiver.navigateToCreateAgent(entry)
    }
}
