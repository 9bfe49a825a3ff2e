package com.example.okoamkenya

import androidx.navigation.NavBackStackEntry

/**
 * The email goes to AppState as given; empty strings are not rejected here.
 */
internal class NavigateToVerifyResetCode(private val receiver: AppState) : (String, NavBackStackEntry) -> Unit {
    override fun invoke(email: String, entry: NavBackStackEntry) {
        receiver.navigateToVerifyResetCode(email, entry)
    }
}
