/*
 * Holds the complete-profile form's inputs, the phone field error, the loading flag, failure
 * details and the user returned on success.
 */
package com.example.okoamkenya.ui.auth.completeprofile

import com.example.okoamkenya.model.auth.User

data class CompleteProfileUiState(
    val phoneNumber: String = "",
    val phoneNumberError: String? = null,
    val nationalId: String = "",
    val isLoading: Boolean = false,
    val errorState: ErrorState? = null,
    val isSuccess: Boolean = false,
    val user: User? = null
)
