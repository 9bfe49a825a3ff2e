package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Identifier goes to AppState as given; empty strings are not rejected here.
 */
internal class NavigateToVerifyResetCode(private val receiver: AppState) : (String, NavBackStackEntry) -> Unit {
    override fun invoke(identifier: String, entry: NavBackStackEntry) {
        receiver.navigateToVerifyResetCode(identifier, entry)
    }
}
