/*
 * Function value that passes the agent id, then the entry, straight to
 * AppState.navigateToAgentDetails.
 */
package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

internal class NavigateToAgentDetails(private val receiver: AppState) : (String, NavBackStackEntry) -> Unit {
    override fun invoke(agentId: String, entry: NavBackStackEntry) {
        receiver.navigateToAgentDetails(agentId, entry)
    }
}
