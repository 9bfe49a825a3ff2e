/*
 * Holds the login screen's state in one StateFlow and runs two sign-in paths, password and Google
 * token, through AuthRepository. Editing a field clears that field's error. Password login checks
 * its inputs locally before any repository call. Each path uses its own mutex with tryLock, so a
 * second request while one is running is dropped rather than queued. Success sets isSuccess and
 * user, while failure becomes an ErrorState through mapException, and the screen calls resetState
 * or clearError afterward.
 */
package com.example.okoamkenya.ui.auth.login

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

class LoginViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every change goes through update, which applies its lambda to the current value, so edits
     * from separate coroutines are not lost.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * The two paths use separate locks, so a password login and a Google sign-in can run at the
     * same time.
     */
    private val loginMutex = Mutex()
    private val googleMutex = Mutex()

    fun onEmailOrPhoneChange(value: String) {
        // The banner error is cleared along with the field error, so an old failure message goes
        // away as soon as the user types.
        _uiState.update { it.copy(emailOrPhone = value, emailError = null, error = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, passwordError = null, error = null) }
    }

    fun login() {
        // Validation runs before launch, so blank input never takes the lock or reaches the
        // repository.
        if (!validateInputs()) return
        
        viewModelScope.launch {
            // tryLock returns false at once if a login is still running, so repeated taps end
            // here.
            if (!loginMutex.tryLock()) return@launch
            
            try {
                _uiState.update { it.copy(isLoading = true, error = null) }
                
                // The identifier is trimmed but the password is not, since spaces may be part of a
                // password.
                val identifier = _uiState.value.emailOrPhone.trim()
                val password = _uiState.value.password

                val result = authRepository.login(identifier, password)

                result.fold(
                    onSuccess = { response ->
                        _uiState.update { state ->
                            state.copy(
                                isLoading = false,
                                isSuccess = true,
                                user = response.user,
                                error = null
                            )
                        }
                    },
                    onFailure = { exception ->
                        _uiState.update { state ->
                            state.copy(
                                isLoading = false,
                                error = mapException(exception, "Login Failed")
                            )
                        }
                    }
                )
            } finally {
                // The lock is released even on cancellation or an exception; otherwise every later
                // login would stop at tryLock.
                loginMutex.unlock()
            }
        }
    }

    fun googleSignIn(idToken: String) {
        viewModelScope.launch {
            if (!googleMutex.tryLock()) return@launch

            try {
                _uiState.update { it.copy(isGoogleLoading = true, error = null) }

                val result = authRepository.googleAuth(idToken)

                // Only this path sets isProfileIncomplete, while password login leaves it
                // unchanged.
                result.fold(
                    onSuccess = { response ->
                        _uiState.update { state ->
                            state.copy(
                                isGoogleLoading = false,
                                isSuccess = true,
                                isProfileIncomplete = !response.profileCompleted,
                                user = response.user,
                                error = null
                            )
                        }
                    },
                    onFailure = { exception ->
                        _uiState.update { state ->
                            state.copy(
                                isGoogleLoading = false,
                                error = mapException(exception, "Google Sign-In Failed")
                            )
                        }
                    }
                )
            } finally {
                googleMutex.unlock()
            }
        }
    }

    /**
     * Both fields are checked without stopping early, so with both blank the user sees two errors
     * and the result is false.
     */
    private fun validateInputs(): Boolean {
        val state = _uiState.value
        var isValid = true

        if (state.emailOrPhone.isBlank()) {
            _uiState.update { it.copy(emailError = "Email or phone is required") }
            isValid = false
        }

        if (state.password.isBlank()) {
            _uiState.update { it.copy(passwordError = "Password is required") }
            isValid = false
        }

        return isValid
    }

    private fun mapException(exception: Throwable, fallbackTitle: String) =
        when {
            // The checks run in order, so a message containing both "network" and "invalid"
            // becomes a Connection Error, and a null message falls through to the generic text.
            exception.message?.contains("network", ignoreCase = true) == true -> ErrorState(
                title = "Connection Error",
                message = "Please check your internet connection.",
                type = ErrorType.WARNING
            )
            exception.message?.contains("invalid", ignoreCase = true) == true -> ErrorState(
                title = "Login Failed",
                message = "Invalid credentials. Please check and retry.",
                type = ErrorType.ERROR
            )
            else -> ErrorState(
                title = fallbackTitle,
                message = exception.message ?: "An unexpected error occurred.",
                type = ErrorType.ERROR
            )
        }

    fun resetState() {
        // This restores the defaults for the whole state, including the inputs, user and
        // isSuccess.
        _uiState.value = LoginUiState()
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
