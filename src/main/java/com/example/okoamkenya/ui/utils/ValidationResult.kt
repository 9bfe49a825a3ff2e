/*
 * Three-way result of LoanDurationManager.validateDuration, where Warning and Error carry their
 * display text.
 */
package com.example.okoamkenya.ui.utils

/**
 * Outcome of a duration check: an Error blocks calculation, a Warning is shown but does not.
 */
sealed class ValidationResult {
    object Valid : ValidationResult()
    data class Warning(val message: String) : ValidationResult()
    data class Error(val message: String) : ValidationResult()
}
