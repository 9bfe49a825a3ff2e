package com.example.okoamkenya.ui.auth.registration

import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.referrals.ValidatedAgent

/**
 * Empty form by default. validatedAgent is set only after the referral code was checked with the
 * server; isSuccess and user are set together when the account is created.
 */
data class RegisterUiState(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val referralCode: String = "",
    val firstNameError: String? = null,
    val lastNameError: String? = null,
    val emailError: String? = null,
    val phoneNumberError: String? = null,
    val passwordError: String? = null,
    val confirmPasswordError: String? = null,
    val referralCodeError: String? = null,
    val validatedAgent: ValidatedAgent? = null,
    val isValidatingReferral: Boolean = false,
    val isLoading: Boolean = false,
    val errorState: ErrorState? = null,
    val isSuccess: Boolean = false,
    val navigateToHome: Boolean = false,
    val user: User? = null
)
