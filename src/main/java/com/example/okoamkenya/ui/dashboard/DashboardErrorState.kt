/*
 * Models dashboard errors as a sealed set, so a when over it can cover every case without else.
 */
package com.example.okoamkenya.ui.dashboard

/**
 * Error state for display
 */
sealed class DashboardErrorState {
    /**
     * A bare Generic() shows the stock message and allows retry.
     */
    data class Generic(
        val message: String = "Something went wrong. Please try again.",
        val canRetry: Boolean = true
    ) : DashboardErrorState()

    object SessionExpired : DashboardErrorState()
    object Offline : DashboardErrorState()
}
