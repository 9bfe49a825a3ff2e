package com.example.okoamkenya.ui.auth.forgotpassword

/**
 * Email and code come from the earlier reset steps. passwordStrength and passwordsMatch follow
 * the two password fields as they are typed.
 */
data class ResetPasswordUiState(
    val email: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val newPasswordError: String? = null,
    val confirmPasswordError: String? = null,
    val passwordVisible: Boolean = false,
    val confirmPasswordVisible: Boolean = false,
    val passwordStrength: PasswordStrength = PasswordStrength.WEAK,
    val passwordsMatch: Boolean = false,
    val isLoading: Boolean = false,
    val errorState: ErrorState? = null,
    val isSuccess: Boolean = false
)
