/*
 * Defines loan failures as a sealed set of singletons with fixed messages, plus ValidationError,
 * which carries per-field messages. ExceptionMapper.mapLoanException produces only some of these.
 */
package com.example.okoamkenya.domain.exceptions

/**
 * Loan-specific exceptions
 */
sealed class LoanException(message: String, cause: Throwable? = null) : 
    DomainException(message, cause) {
    
    object LoanNotFound : 
        LoanException("Loan not found")
    
    object ApplicationNotFound : 
        LoanException("Loan application not found")
    
    object ApplicationAlreadyExists :
        LoanException("You already have a pending application")
    
    object CannotCancelApplication :
        LoanException("This application cannot be cancelled")
    
    object UnauthorizedAccess :
        LoanException("You don't have permission to access this resource")
    
    object InsufficientAmount :
        LoanException("Requested amount is below minimum")
    
    object ExcessiveAmount :
        LoanException("Requested amount exceeds maximum")
    
    object InvalidDuration :
        LoanException("Loan duration is outside allowed range")
    
    object ProductNotFound : 
        LoanException("Loan product not found")
    
    /**
     * The message joins only the map's values, separated by ", " and in iteration order, so field
     * names are dropped; for example, {amount=too low, term=too long} gives "Application
     * validation failed: too low, too long".
     */
    data class ValidationError(val errors: Map<String, String>) : 
        LoanException("Application validation failed: ${errors.values.joinToString()}")
}
