/*
 * Runs the reset-password screen: it holds the screen's state and sends the new password to the
 * repository. All screen data lives in one immutable ResetPasswordUiState inside a StateFlow, and
 * every change replaces it through copy. The field handlers recompute the strength and match flags
 * and clear stale errors. resetPassword first validates locally, then calls the repository under a
 * mutex and turns a failure message into an ErrorState by keyword matching. setEmailAndCode must
 * run before resetPassword, because the request reads email and code from the current state.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.ui.components.ErrorType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class ResetPasswordViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Only this class writes the state; the UI observes the read-only view exposed below.
     */
    private val _uiState = MutableStateFlow(ResetPasswordUiState())
    val uiState: StateFlow<ResetPasswordUiState> = _uiState.asStateFlow()

    /**
     * Guards against overlapping reset requests. Because resetPassword uses tryLock, a second tap
     * while a request is in flight is dropped, not queued.
     */
    private val resetMutex = Mutex()

    /**
     * These values are stored as given, with no validation, and are sent unchanged with the reset
     * request.
     */
    fun setEmailAndCode(email: String, code: String) {
        _uiState.update { it.copy(email = email, code = code) }
    }

    fun onNewPasswordChange(value: String) {
        _uiState.update {
            // The match flag is recomputed against the current confirm value, so editing either
            // field keeps it correct. Clearing both errors removes stale messages as soon as the
            // user types.
            it.copy(
                newPassword = value,
                passwordStrength = getPasswordStrength(value),
                passwordsMatch = value == it.confirmPassword,
                newPasswordError = null,
                errorState = null
            )
        }
    }

    fun onConfirmPasswordChange(value: String) {
        _uiState.update {
            it.copy(
                confirmPassword = value,
                passwordsMatch = value == it.newPassword,
                confirmPasswordError = null,
                errorState = null
            )
        }
    }

    fun togglePasswordVisibility() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun toggleConfirmPasswordVisibility() {
        _uiState.update { it.copy(confirmPasswordVisible = !it.confirmPasswordVisible) }
    }

    /**
     * Validation runs on every call, before the lock is tried, so field errors can still appear
     * while a request is running.
     */
    fun resetPassword() {
        if (!validateInputs()) return

        viewModelScope.launch {
            // The try block starts only after a successful lock, so finally never unlocks a mutex
            // this coroutine does not own.
            if (!resetMutex.tryLock()) return@launch
            try {
                _uiState.update { it.copy(isLoading = true, errorState = null) }

                // The values are read from the state at this moment, so edits made after the tap
                // but before this line are what get sent.
                val result = authRepository.resetPassword(
                    _uiState.value.email,
                    _uiState.value.code,
                    _uiState.value.newPassword
                )

                result.fold(
                    onSuccess = { response ->
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                isSuccess = true,
                                errorState = null
                            )
                        }
                    },
                    onFailure = { exception ->
                        val errorState = when {
                            // Branches are tested in order and the first match wins. For example,
                            // "network timeout" gives Connection Error, not Request Timeout, and
                            // "invalid code, expired" gives Invalid Code, not Code Expired. A null
                            // message skips every keyword branch and falls to the fallback.
                            exception.message?.contains("network", ignoreCase = true) == true -> {
                                ErrorState(
                                    title = "Connection Error",
                                    message = "Please check your internet connection and try again.",
                                    type = ErrorType.WARNING
                                )
                            }
                            // Both words must be present, so "invalid password" alone does not
                            // land here.
                            exception.message?.contains("invalid", ignoreCase = true) == true &&
                                    exception.message?.contains("code", ignoreCase = true) == true -> {
                                ErrorState(
                                    title = "Invalid Code",
                                    message = "The verification code is invalid or has expired. Please request a new one.",
                                    type = ErrorType.WARNING
                                )
                            }
                            exception.message?.contains("expired", ignoreCase = true) == true -> {
                                ErrorState(
                                    title = "Code Expired",
                                    message = "Your verification code has expired. Please request a new one.",
                                    type = ErrorType.INFO
                                )
                            }
                            exception.message?.contains("weak password", ignoreCase = true) == true -> {
                                ErrorState(
                                    title = "Weak Password",
                                    message = "Password must be at least 8 characters with uppercase, lowercase, number and special character.",
                                    type = ErrorType.INFO
                                )
                            }
                            exception.message?.contains("recently used", ignoreCase = true) == true ||
                                    exception.message?.contains("same as", ignoreCase = true) == true -> {
                                ErrorState(
                                    title = "Invalid Password",
                                    message = "Please choose a password you haven't used recently.",
                                    type = ErrorType.INFO
                                )
                            }
                            exception.message?.contains("timeout", ignoreCase = true) == true -> {
                                ErrorState(
                                    title = "Request Timeout",
                                    message = "The request took too long. Please try again.",
                                    type = ErrorType.WARNING
                                )
                            }
                            // The raw exception message is shown to the user here instead of fixed
                            // text.
                            exception.message?.contains("validation", ignoreCase = true) == true -> {
                                ErrorState(
                                    title = "Validation Error",
                                    message = exception.message ?: "Please check your password and try again.",
                                    type = ErrorType.ERROR
                                )
                            }
                            else -> {
                                ErrorState(
                                    title = "Reset Failed",
                                    message = exception.message ?: "Failed to reset password. Please try again.",
                                    type = ErrorType.ERROR
                                )
                            }
                        }

                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorState = errorState
                            )
                        }
                    }
                )
            } finally {
                // Unlocking in finally keeps the mutex from staying locked if the repository
                // throws or the coroutine is cancelled.
                resetMutex.unlock()
            }
        }
    }

    /**
     * Both fields are checked on every call, so both errors can be set at once. Errors are only
     * set here; they are cleared by the change handlers.
     */
    private fun validateInputs(): Boolean {
        val state = _uiState.value
        var isValid = true

        // For the new password, only the first failing rule sets its message: blank, then length,
        // then character mix.
        if (state.newPassword.isBlank()) {
            _uiState.update { it.copy(newPasswordError = "Password is required") }
            isValid = false
        } else if (state.newPassword.length < 8) {
            _uiState.update { it.copy(newPasswordError = "Password must be at least 8 characters") }
            isValid = false
        } else if (!isPasswordStrong(state.newPassword)) {
            _uiState.update { it.copy(newPasswordError = "Password must contain uppercase, lowercase, number and special character") }
            isValid = false
        }

        if (state.confirmPassword.isBlank()) {
            _uiState.update { it.copy(confirmPasswordError = "Please confirm your password") }
            isValid = false
        } else if (state.newPassword != state.confirmPassword) {
            _uiState.update { it.copy(confirmPasswordError = "Passwords do not match") }
            isValid = false
        }

        return isValid
    }

    private fun isPasswordStrong(password: String): Boolean {
        val hasUpperCase = password.any { it.isUpperCase() }
        val hasLowerCase = password.any { it.isLowerCase() }
        val hasDigit = password.any { it.isDigit() }
        // Any character that is not a letter or digit counts as special, including a space.
        val hasSpecialChar = password.any { !it.isLetterOrDigit() }

        return hasUpperCase && hasLowerCase && hasDigit && hasSpecialChar
    }

    fun getPasswordStrength(password: String): PasswordStrength {
        // Anything shorter than 8 characters is WEAK whatever it contains; the strength check
        // below applies only from 8 characters up.
        if (password.length < 8) return PasswordStrength.WEAK

        // One point for each character class plus one for length 12 or more. "Abcdefg1!" scores 4
        // (MEDIUM). "Abcdefgh1!xy" scores 5 (STRONG). "abcdefgh" scores 1 (WEAK).
        var score = 0
        if (password.any { it.isUpperCase() }) score++
        if (password.any { it.isLowerCase() }) score++
        if (password.any { it.isDigit() }) score++
        if (password.any { !it.isLetterOrDigit() }) score++
        if (password.length >= 12) score++

        return when {
            score >= 5 -> PasswordStrength.STRONG
            score >= 3 -> PasswordStrength.MEDIUM
            else -> PasswordStrength.WEAK
        }
    }

    /**
     * Clears only the banner-style error; the field errors are left as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(errorState = null) }
    }

    fun resetState() {
        // Replaces the whole state, including email and code, so setEmailAndCode must be called
        // again before another reset.
        _uiState.value = ResetPasswordUiState()
    }
}
