/*
 * Three kinds of loan-details failure; only ProductLoadFailed carries a message.
 */
package unnamed

sealed class LoanDetailsError {
    object SessionExpired : LoanDetailsError()
    object Offline        : LoanDetailsError()
    data class ProductLoadFailed(val message: String) : LoanDetailsError()
}
