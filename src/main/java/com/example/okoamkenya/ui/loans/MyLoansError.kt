/*
 * Errors for the loans screen: a generic message, offline, or expired session.
 */
package com.example.okoamkenya.ui.loans

sealed class MyLoansError {

    data class Generic(val message: String) : MyLoansError()

    object Offline : MyLoansError()

    object SessionExpired : MyLoansError()
}
