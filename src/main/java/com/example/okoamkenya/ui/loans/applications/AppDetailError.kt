/*
 * Sealed set of detail-screen errors: generic message, expired session, or offline.
 */
package com.example.okoamkenya.ui.loans.applications

sealed class AppDetailError {
    data class Generic(val message: String) : AppDetailError()
    object SessionExpired : AppDetailError()
    object Offline : AppDetailError()
}
