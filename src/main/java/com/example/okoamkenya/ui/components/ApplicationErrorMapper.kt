/*
 * Translates any Throwable from data or domain code into an ApplicationErrorState carrying a
 * message the UI can show. The single stateless function tests the throwable's type against an
 * ordered list of cases and returns the first match. Callers then read the result with getMessage
 * or shouldNavigateToLogin.
 */
package com.example.okoamkenya.ui.components

import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.LoanException
import com.example.okoamkenya.domain.exceptions.NetworkException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ApplicationErrorMapper {
    /**
     * Maps throwable to ApplicationErrorState
     */
    fun mapThrowableToErrorState(throwable: Throwable): ApplicationErrorState {
        // The when takes the first matching branch, so a subtype case must stay above its
        // supertype.
        return when (throwable) {
            is UnknownHostException -> {
                ApplicationErrorState.NetworkError(
                    message = "No internet connection. Please check your network settings."
                )
            }
            is SocketTimeoutException -> {
                ApplicationErrorState.NetworkError(
                    message = "Connection timeout. Please check your internet connection and try again."
                )
            }
            is IOException -> {
                ApplicationErrorState.NetworkError(
                    message = "Network error. Please check your connection and try again."
                )
            }
            is NetworkException.Timeout -> {
                ApplicationErrorState.NetworkError(
                    message = "Request timeout. Please try again."
                )
            }
            is NetworkException.ServerError -> {
                // No message is passed, so ServerError's default text is used.
                ApplicationErrorState.ServerError()
            }
            is AuthException.SessionExpired -> {
                ApplicationErrorState.AuthError(
                    message = "Your session has expired. Please login again."
                )
            }
            is AuthException.Unauthenticated -> {
                ApplicationErrorState.AuthError(
                    message = "Authentication required. Please login."
                )
            }
            is LoanException.ApplicationNotFound -> {
                ApplicationErrorState.NotFoundError(message = "Application not found.")
            }
            is LoanException.LoanNotFound -> {
                ApplicationErrorState.NotFoundError(message = "Loan not found.")
            }
            is LoanException.UnauthorizedAccess -> {
                // This maps to ValidationError rather than AuthError, so shouldNavigateToLogin
                // returns false for it.
                ApplicationErrorState.ValidationError(
                    message = "You don't have permission to access this resource."
                )
            }
            else -> {
                // Any other throwable keeps its own message. For example, RuntimeException("Limit
                // reached") yields UnknownError("Limit reached"), and only a null message falls
                // back to the fixed text.
                ApplicationErrorState.UnknownError(
                    message = throwable.message ?: "An unexpected error occurred. Please try again."
                )
            }
        }
    }
}
