/*
 * Describes one error to show; only message is required, while title and type have defaults.
 */
package com.example.okoamkenya.ui.auth.login

import com.example.okoamkenya.ui.components.ErrorType

data class ErrorState(
    val title: String = "Error",
    val message: String,
    val type: ErrorType = ErrorType.ERROR
)
