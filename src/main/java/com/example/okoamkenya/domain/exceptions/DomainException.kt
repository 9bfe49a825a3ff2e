package com.example.okoamkenya.domain.exceptions

/**
 * Base class for all domain exceptions
 */
sealed class DomainException(message: String, cause: Throwable? = null) : Exception(message, cause)
