package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Referral user id precedes application id; both are Strings, so swapping them still compiles.
 */
internal class NavigateToAgentReviewDetail(private val receiver: AppState) : (String, String, NavBackStackEntry) -> Unit {
    override fun invoke(referralUserId: String, applicationId: String, entry: NavBackStackEntry) {
        receiver.navigateToAgentReviewDetail(referralUserId, applicationId, entry)
    }
}
