package com.example.okoamkenya.ui.auth.registration

import com.example.okoamkenya.ui.components.ErrorType

/**
 * Registration or referral failure details shown in the error dialog.
 */
data class ErrorState(
    val title: String,
    val message: String,
    val type: ErrorType
)
