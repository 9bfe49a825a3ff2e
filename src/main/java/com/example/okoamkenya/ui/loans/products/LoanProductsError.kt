/*
 * Describes the failure kinds the loan products screen can show.
 */
package com.example.okoamkenya.ui.loans.products

sealed class LoanProductsError {
    data class Generic(val message: String) : LoanProductsError()
    object Offline : LoanProductsError()
    object SessionExpired : LoanProductsError()
}
