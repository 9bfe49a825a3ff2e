/*
 * Defines network failures under DomainException. mapNetworkException returns only the three
 * singletons, while HttpError carries a status code and a message formatted as "HTTP code:
 * message".
 */
package com.example.okoamkenya.domain.exceptions

/**
 * Network/data access exceptions
 */
sealed class NetworkException(message: String, cause: Throwable? = null) : 
    DomainException(message, cause) {
    
    object NoInternet : 
        NetworkException("No internet connection. Please check your network")
    
    object Timeout : 
        NetworkException("Request timed out. Please try again")
    
    object ServerError : 
        NetworkException("Server error. Please try again later")
    
    data class HttpError(val code: Int, val errorMessage: String) :
        NetworkException("HTTP $code: $errorMessage")
}
