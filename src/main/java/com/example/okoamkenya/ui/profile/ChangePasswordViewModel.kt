package com.example.okoamkenya.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.domain.exceptions.AuthException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Changes the signed-in user's password. A wrong current password comes back from the repository
 * as a ValidationError and is shown as error; only a missing local session or SessionExpired sets
 * sessionExpired.
 */
class ChangePasswordViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChangePasswordUiState())
    val uiState: StateFlow<ChangePasswordUiState> = _uiState.asStateFlow()

    fun onCurrentPasswordChange(value: String) {
        _uiState.update { it.copy(currentPassword = value, currentPasswordError = null, error = null) }
    }

    fun onNewPasswordChange(value: String) {
        _uiState.update { it.copy(newPassword = value, newPasswordError = null, error = null) }
    }

    fun onConfirmPasswordChange(value: String) {
        _uiState.update { it.copy(confirmPassword = value, confirmPasswordError = null, error = null) }
    }

    fun changePassword() {
        if (_uiState.value.isLoading) return
        if (!authRepository.isAuthenticated()) {
            _uiState.update { it.copy(sessionExpired = true) }
            return
        }
        if (!validateInputs()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            val state = _uiState.value
            authRepository.changePassword(state.currentPassword, state.newPassword)
                .onSuccess {
                    _uiState.update { it.copy(isLoading = false, isSuccess = true) }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            sessionExpired = e is AuthException.SessionExpired,
                            error = (e as? AuthException.ValidationError)?.reason
                                ?: e.message ?: "Failed to change password"
                        )
                    }
                }
        }
    }

    /**
     * Checks every field, so all errors show together.
     */
    private fun validateInputs(): Boolean {
        val state = _uiState.value
        val currentError = if (state.currentPassword.isBlank()) "Current password is required" else null
        val newError = when {
            state.newPassword.isBlank() -> "New password is required"
            state.newPassword.length < 8 -> "Password must be at least 8 characters"
            else -> null
        }
        val confirmError = if (state.confirmPassword != state.newPassword) "Passwords do not match" else null
        _uiState.update {
            it.copy(
                currentPasswordError = currentError,
                newPasswordError = newError,
                confirmPasswordError = confirmError
            )
        }
        return currentError == null && newError == null && confirmError == null
    }

    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
