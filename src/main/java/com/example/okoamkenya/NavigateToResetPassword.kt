package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Identifier comes before code; both are Strings, so swapping them still compiles.
 */
internal class NavigateToResetPassword(private val receiver: AppState) : (String, String, NavBackStackEntry) -> Unit {
    override fun invoke(identifier: String, code: String, entry: NavBackStackEntry) {
        receiver.navigateToResetPassword(identifier, code, entry)
    }
}
