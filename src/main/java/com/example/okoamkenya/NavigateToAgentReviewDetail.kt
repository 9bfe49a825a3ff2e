package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Agent id precedes review id; both are Strings, so swapping them still compiles.
 */
internal class NavigateToAgentReviewDetail(private val receiver: AppState) : (String, String, NavBackStackEntry) -> Unit {
    override fun invoke(agentId: String, reviewId: String, entry: NavBackStackEntry) {
        receiver.navigateToAgentReviewDetail(agentId, reviewId, entry)
    }
}
