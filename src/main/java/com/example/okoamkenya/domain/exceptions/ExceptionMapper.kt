/*
 * Translates HTTP status codes, raw error bodies and thrown I/O exceptions into DomainException
 * subtypes. Each map method is a when over the status code. Some codes are refined by
 * case-insensitive substring checks on the body, and the first matching branch wins. Only
 * mapLoanException parses the body as JSON, through parseValidationErrors, and only for 422. The
 * class holds no state, so its methods can be called in any order.
 */
package com.example.okoamkenya.domain.exceptions

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Maps infrastructure/data layer exceptions to domain exceptions
 */
class ExceptionMapper {
    
    fun mapAuthException(code: Int, errorBody: String?): AuthException {
        return when (code) {
            // Branch order matters: a body containing both "invalid credentials" and "not
            // verified" maps to InvalidCredentials.
            401 -> when {
                errorBody?.contains("invalid credentials", ignoreCase = true) == true -> 
                    AuthException.InvalidCredentials
                errorBody?.contains("not verified", ignoreCase = true) == true -> 
                    AuthException.EmailNotVerified
                else -> AuthException.SessionExpired
            }
            403 -> AuthException.AccountLocked
            404 -> AuthException.UserNotFound
            409 -> when {
                errorBody?.contains("email", ignoreCase = true) == true -> 
                    AuthException.EmailAlreadyExists
                errorBody?.contains("phone", ignoreCase = true) == true -> 
                    AuthException.PhoneAlreadyExists
                else -> AuthException.ValidationError("duplicate", "Resource already exists")
            }
            422 -> AuthException.ValidationError("input", errorBody ?: "Invalid input")
            else -> AuthException.Unauthenticated
        }
    }
    
    fun mapLoanException(code: Int, errorBody: String?): LoanException {
        return when (code) {
            // A body that mentions both "product" and "application" gives ProductNotFound, and a
            // body that mentions neither gives LoanNotFound.
            404 -> when {
                errorBody?.contains("product", ignoreCase = true) == true -> 
                    LoanException.ProductNotFound
                errorBody?.contains("application", ignoreCase = true) == true -> 
                    LoanException.ApplicationNotFound
                else -> LoanException.LoanNotFound
            }
            403 -> LoanException.UnauthorizedAccess
            409 -> LoanException.ApplicationAlreadyExists
            422 -> {
                // The parser returns null for a null body, for non-JSON text, or for JSON with
                // neither key, so the raw body is then kept under "general".
                val errors = parseValidationErrors(errorBody)
                if (errors != null) {
                    LoanException.ValidationError(errors)
                } else {
                    LoanException.ValidationError(mapOf("general" to (errorBody ?: "Validation failed")))
                }
            }
            else -> LoanException.ValidationError(mapOf("error" to (errorBody ?: "Unknown error")))
        }
    }
    
    fun mapNetworkException(throwable: Throwable): NetworkException {
        // UnknownHostException and SocketTimeoutException are subclasses of IOException, so they
        // must be matched before the IOException branch or they would never be reached.
        return when (throwable) {
            is UnknownHostException -> NetworkException.NoInternet
            is SocketTimeoutException -> NetworkException.Timeout
            is IOException -> NetworkException.NoInternet
            else -> NetworkException.ServerError
        }
    }
    
    fun mapAdminException(code: Int, errorBody: String?): AdminException {
        return when (code) {
            403 -> AdminException.AccessDenied
            // For 400, "documents" is checked before "guarantor", and any other body gives
            // CannotApproveApplication.
            400 -> when {
                errorBody?.contains("documents", ignoreCase = true) == true ->
                    AdminException.DocumentVerificationRequired
                errorBody?.contains("guarantor", ignoreCase = true) == true ->
                    AdminException.GuarantorConsentRequired
                else -> AdminException.CannotApproveApplication
            }
            else -> AdminException.AccessDenied
        }
    }
    
    private fun parseValidationErrors(errorBody: String?): Map<String, String>? {
        if (errorBody == null) return null
        
        return try {
            val json = JSONObject(errorBody)
            val errorsMap = mutableMapOf<String, String>()
            
            // "errors" takes precedence over "message" when both are present; for example,
            // {"errors":{"amount":"too low"}} yields amount mapped to "too low".
            when {
                json.has("errors") -> {
                    val errorsObj = json.getJSONObject("errors")
                    errorsObj.keys().forEach { key ->
                        errorsMap[key] = errorsObj.getString(key)
                    }
                }
                json.has("message") -> {
                    errorsMap["general"] = json.getString("message")
                }
            }
            
            // An empty "errors" object leaves the map empty, so null is returned and the caller
            // falls back to the raw body.
            if (errorsMap.isNotEmpty()) errorsMap else null
        } catch (e: Exception) {
            // Any parse failure, including "errors" not being an object, is swallowed and reported
            // as null.
            null
        }
    }
}
