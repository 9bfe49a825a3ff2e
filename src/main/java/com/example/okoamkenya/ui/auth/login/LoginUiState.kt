/*
 * Holds the login screen's state as one immutable value: the entered credentials, per-field error
 * texts, separate loading flags for normal and Google sign-in, and the sign-in outcome.
 */
package com.example.okoamkenya.ui.auth.login

import com.example.okoamkenya.model.auth.User

data class LoginUiState(
    val emailOrPhone: String = "",
    val password: String = "",
    val emailError: String? = null,
    val passwordError: String? = null,
    val isLoading: Boolean = false,
    val isGoogleLoading: Boolean = false,
    val error: ErrorState? = null,
    val isSuccess: Boolean = false,
    val isProfileIncomplete: Boolean = false,
    val user: User? = null
)
