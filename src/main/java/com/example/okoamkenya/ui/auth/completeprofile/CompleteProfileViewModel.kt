/*
 * Backs the complete-profile form with one StateFlow of CompleteProfileUiState, updated by input
 * handlers that clear stale errors as the user types. submit validates the phone first, then in
 * viewModelScope sets loading, normalises the number to +254 form and calls the repository.
 * Success stores the returned user; failure turns the exception message into an ErrorState that
 * clearError later dismisses.
 */
package com.example.okoamkenya.ui.auth.completeprofile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.ui.components.ErrorType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompleteProfileViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CompleteProfileUiState())
    val uiState: StateFlow<CompleteProfileUiState> = _uiState.asStateFlow()

    fun onPhoneNumberChange(value: String) {
        // Editing the phone clears both its field error and any dialog error, so old messages
        // vanish as soon as the input changes.
        _uiState.update { it.copy(phoneNumber = value, phoneNumberError = null, errorState = null) }
    }

    fun onNationalIdChange(value: String) {
        _uiState.update { it.copy(nationalId = value, errorState = null) }
    }

    fun submit() {
        // Validation runs before the coroutine starts, so an invalid number never sets isLoading
        // or reaches the repository.
        if (!validate()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorState = null) }
            val state     = _uiState.value
            val phone     = formatPhone(state.phoneNumber.trim())
            // nationalId is optional — send when provided, omit when empty
            val nationalId = state.nationalId.trim().ifBlank { null }
            authRepository.completeProfile(phone, nationalId)
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(isLoading = false, isSuccess = true, user = response.user)
                    }
                }
                .onFailure { e ->
                    val msg = e.message.orEmpty()
                    // The phone-and-exist check comes first, so a message mentioning phone, exist
                    // and network still maps to the duplicate-number text; a null message becomes
                    // empty and falls through to the default.
                    val friendly = when {
                        msg.contains("phone", ignoreCase = true) && msg.contains("exist", ignoreCase = true) ->
                            "This phone number is already registered. Please use a different number."
                        msg.contains("network", ignoreCase = true) ->
                            "No internet connection. Please check and retry."
                        else -> e.message ?: "Failed to save profile. Please try again."
                    }
                    _uiState.update {
                        it.copy(isLoading = false, errorState = ErrorState("Could Not Save", friendly, ErrorType.ERROR))
                    }
                }
        }
    }

    private fun validate(): Boolean {
        val phone = _uiState.value.phoneNumber.trim()
        if (!isValidKenyanPhone(phone)) {
            _uiState.update { it.copy(phoneNumberError = "Enter a valid Kenyan number (e.g. 0712345678)") }
            return false
        }
        return true
    }

    private fun isValidKenyanPhone(phone: String): Boolean {
        val clean = phone.replace(Regex("[^0-9+]"), "")
        // Accepts +254, 254 or 0, then 1 or 7, then eight digits; after stripping, 0712-345-678
        // becomes 0712345678 and matches.
        return Regex("^(\\+254|254|0)[17]\\d{8}\$").matches(clean)
    }

    private fun formatPhone(phone: String): String {
        var clean = phone.replace(Regex("[^0-9+]"), "")
        if (!clean.startsWith("+254")) {
            clean = when {
                clean.startsWith("254") -> "+$clean"
                // Example: 0712345678 drops its leading 0 and becomes +254712345678, while
                // 254712345678 just gains a plus.
                clean.startsWith("0")   -> "+254${clean.substring(1)}"
                else                    -> "+254$clean"
            }
        }
        return clean
    }

    fun clearError() {
        _uiState.update { it.copy(errorState = null) }
    }
}
