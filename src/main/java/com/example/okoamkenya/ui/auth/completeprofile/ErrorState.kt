/*
 * Title, message and ErrorType shown when saving the profile fails.
 */
package com.example.okoamkenya.ui.auth.completeprofile

import com.example.okoamkenya.ui.components.ErrorType

data class ErrorState(
    val title: String,
    val message: String,
    val type: ErrorType
)
