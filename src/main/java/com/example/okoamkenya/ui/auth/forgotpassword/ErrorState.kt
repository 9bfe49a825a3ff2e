/*
 * Holds an error's title, message and ErrorType; only the message has no default.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import com.example.okoamkenya.ui.components.ErrorType

data class ErrorState(
    val title: String = "Error",
    val message: String,
    val type: ErrorType = ErrorType.ERROR
)
