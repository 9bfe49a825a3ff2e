/*
 * Defines the closed set of admin failures as singletons with fixed messages, which
 * ExceptionMapper.mapAdminException chooses from an HTTP status and error body.
 */
package com.example.okoamkenya.domain.exceptions

/**
 * Admin-specific exceptions
 */
sealed class AdminException(message: String, cause: Throwable? = null) : 
    DomainException(message, cause) {
    
    /**
     * Returned for status 403 and for any status without its own branch.
     */
    object AccessDenied : 
        AdminException("Access denied. Admin role required")
    
    object CannotApproveApplication : 
        AdminException("Application cannot be approved at this stage")
    
    object DocumentVerificationRequired : 
        AdminException("Documents must be verified before approval")
    
    object GuarantorConsentRequired : 
        AdminException("Guarantor consent required before approval")
}
