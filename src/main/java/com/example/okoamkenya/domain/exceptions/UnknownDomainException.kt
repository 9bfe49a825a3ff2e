package com.example.okoamkenya.domain.exceptions

/**
 * Fallback for unknown errors
 */
class UnknownDomainException(message: String, cause: Throwable? = null) : DomainException(message, cause)
