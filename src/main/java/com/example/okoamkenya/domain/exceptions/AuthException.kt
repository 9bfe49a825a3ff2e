/*
 * Defines authentication failures as a sealed set under DomainException, so a when over them can
 * be exhaustive. Most are singletons with fixed messages, while ValidationError carries a field
 * and a reason. ExceptionMapper.mapAuthException picks among them by status code and error-body
 * text.
 */
package com.example.okoamkenya.domain.exceptions

/**
 * Authentication-specific exceptions
 */
sealed class AuthException(message: String, cause: Throwable? = null) : 
    DomainException(message, cause) {
    
    object InvalidCredentials : 
        AuthException("Invalid email/phone or password")
    
    object UserNotFound : 
        AuthException("User account not found") 
    
    object EmailAlreadyExists : 
        AuthException("An account with this email already exists")
    
    object PhoneAlreadyExists : 
        AuthException("An account with this phone number already exists")
    
    object AccountLocked : 
        AuthException("Your account has been locked. Contact support")
    
    /**
     * Also the fallback for a 401 whose body matches neither the credentials text nor the
     * verification text.
     */
    object SessionExpired : 
        AuthException("Your session has expired. Please login again")
    
    object EmailNotVerified : 
        AuthException("Please verify your email address")
    
    object Unauthenticated : 
        AuthException("You must be logged in to perform this action")
    
    object WeakPassword : 
        AuthException("Password must be at least 8 characters")
    
    /**
     * Equal field and reason give equal instances, and the message embeds both values.
     */
    data class ValidationError(val field: String, val reason: String) : 
        AuthException("Validation failed for $field: $reason")
}
