package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * Email comes before code; both are Strings, so swapping them still compiles.
 */
internal class NavigateToResetPassword(private val receiver: AppState) : (String, String, NavBackStackEntry) -> Unit {
    override fun invoke(email: String, code: String, entry: NavBackStackEntry) {
        receiver.navigateToResetPassword(email, code, entry)
    }
}
