/*
 * Lists the screens a dashboard tap can open; each carries the application id, and the consent
 * screen also carries the consent token.
 */
package com.example.okoamkenya.ui.dashboard

sealed class NavigationDestination {
    data class ConsentScreen(val applicationId: String, val consentToken: String) : NavigationDestination()
    data class LoanDetailsScreen(val applicationId: String) : NavigationDestination()
    data class ApplicationDetailsScreen(val applicationId: String) : NavigationDestination()
}
