package com.example.okoamkenya.ui.components

/**
 * Error state model for application-level errors
 * Distinguishes between different error types for better UX
 */
sealed class ApplicationErrorState {
    /**
     * No error
     */
    data object None : ApplicationErrorState()

    /**
     * Network/connectivity error
     * Triggered by: UnknownHostException, SocketTimeoutException, IOException, NetworkException.Timeout
     */
    data class NetworkError(
        val message: String = "No internet connection. Please check your network and try again."
    ) : ApplicationErrorState()

    /**
     * Server error
     * Triggered by: NetworkException.ServerError
     */
    data class ServerError(
        val message: String = "Server error. Please try again later."
    ) : ApplicationErrorState()

    /**
     * Authentication/session error
     * Triggered by: AuthException.SessionExpired, AuthException.Unauthenticated
     */
    data class AuthError(
        val message: String = "Session expired. Please login again."
    ) : ApplicationErrorState()

    /**
     * Not found error
     * Triggered by: LoanException.ApplicationNotFound, LoanException.LoanNotFound
     */
    data class NotFoundError(
        val message: String = "Application not found."
    ) : ApplicationErrorState()

    /**
     * Validation/permission error
     * Triggered by: LoanException.UnauthorizedAccess
     */
    data class ValidationError(
        val message: String
    ) : ApplicationErrorState()

    /**
     * Unknown/generic error
     * Fallback for unexpected exceptions
     */
    data class UnknownError(
        val message: String = "An unexpected error occurred."
    ) : ApplicationErrorState()
}

/**
 * Extension function to get user-friendly message from error state
 */
fun ApplicationErrorState.getMessage(): String {
    // This when is exhaustive over the sealed class, so a new subtype without a branch here fails
    // to compile. None yields an empty string rather than null, so callers may need to check for
    // None or an empty message before showing anything.
    return when (this) {
        is ApplicationErrorState.None -> ""
        is ApplicationErrorState.NetworkError -> message
        is ApplicationErrorState.ServerError -> message
        is ApplicationErrorState.AuthError -> message
        is ApplicationErrorState.NotFoundError -> message
        is ApplicationErrorState.ValidationError -> message
        is ApplicationErrorState.UnknownError -> message
    }
}

/**
 * Extension to check if error should navigate to login
 */
fun ApplicationErrorState.shouldNavigateToLogin(): Boolean {
    // Only AuthError returns true; ValidationError from a permission failure, and every other
    // state including None, return false.
    return this is ApplicationErrorState.AuthError
}
