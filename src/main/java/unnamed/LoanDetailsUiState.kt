/*
 * Holds form inputs, the resulting calculation, validation messages, loading flags and error
 * details in one immutable value; the defaults (no product, zero amount and duration, isLoading
 * true) describe the state before a product loads.
 */
package unnamed

import com.example.okoamkenya.model.loans.LoanCalculation
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency

/**
 * The typed error and the free-text generalError are separate fields, and both default to null.
 */
data class LoanDetailsUiState(
    // Product & form
    val loanProduct: LoanProduct? = null,
    val selectedAmount: Double = 0.0,
    val selectedDurationDays: Int = 0,
    val displayDurationValue: Int = 0,
    val repaymentFrequency: RepaymentFrequency = RepaymentFrequency.MONTHLY,
    val generateSchedule: Boolean = false,

    // Calculation
    val calculation: LoanCalculation? = null,

    // Validation / UX
    val amountError: String? = null,
    val durationError: String? = null,
    val durationWarning: String? = null,
    val isLoading: Boolean = true,
    val isCalculating: Boolean = false,
    val generalError: String? = null,
    val error: LoanDetailsError? = null,
    val sessionExpired: Boolean = false,
    val firstName: String = "",
)
