/*
 * Backs the forgot-password screen with one immutable UI state that every action replaces through
 * copy. A reset request first checks the email on the caller's thread, then runs in a coroutine
 * under a mutex that drops overlapping calls. Each repository result becomes either success fields
 * plus a 60-second resend countdown, or an ErrorState chosen from keywords in the failure message.
 * The countdown coroutine is kept in countdownJob so a later success, resetState or onCleared can
 * cancel it.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.ui.components.ErrorType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class ForgotPasswordViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    
    /**
     * Only this class writes state; the UI sees the read-only view below.
     */
    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()
    
    /**
     * Used with tryLock, which never waits, so a second tap during a request is dropped rather
     * than queued.
     */
    private val requestMutex = Mutex()
    private var countdownJob: Job? = null
    
    fun onEmailChange(value: String) {
        _uiState.update { 
            it.copy(
                email = value,
                emailError = null,
                errorState = null
            )
        }
    }
    
    fun requestPasswordReset() {
        // Validation runs before any coroutine starts, so an invalid email only sets emailError
        // and never touches isLoading.
        if (!validateEmail()) return
        
        viewModelScope.launch {
            // Ignore the request while another one is still running
            if (!requestMutex.tryLock()) return@launch
            
            try {
                _uiState.update { it.copy(isLoading = true, errorState = null) }
                
                // Reads the email as it is when the request starts, trimmed of surrounding spaces.
                val email = _uiState.value.email.trim()
                val result = authRepository.requestPasswordReset(email)
                
                result.fold(
                    onSuccess = { response ->
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                isSuccess = true,
                                maskedEmail = response.email ?: maskEmail(_uiState.value.email),
                                expiresIn = response.expiresIn,
                                errorState = null
                            )
                        }
                        startResendCountdown()
                    },
                    onFailure = { error ->
                        val errorState = when {
                            // Branches are tested top to bottom and the first match wins, so
                            // "network timeout" gives Connection Error. A null message falls
                            // through to the generic error.
                            error.message?.contains("network", ignoreCase = true) == true ->
                                ErrorState(
                                    title = "Connection Error",
                                    message = "Please check your internet connection and try again.",
                                    type = ErrorType.WARNING
                                )
                            error.message?.contains("not found", ignoreCase = true) == true ||
                            error.message?.contains("does not exist", ignoreCase = true) == true ->
                                ErrorState(
                                    title = "Email Not Found",
                                    message = "No account found with this email address. Please check and try again.",
                                    type = ErrorType.WARNING
                                )
                            error.message?.contains("timeout", ignoreCase = true) == true ->
                                ErrorState(
                                    title = "Request Timeout",
                                    message = "The request took too long. Please try again.",
                                    type = ErrorType.WARNING
                                )
                            error.message?.contains("rate limit", ignoreCase = true) == true ||
                            error.message?.contains("too many", ignoreCase = true) == true ->
                                ErrorState(
                                    title = "Too Many Requests",
                                    message = "You've made too many password reset requests. Please wait a few minutes and try again.",
                                    type = ErrorType.WARNING
                                )
                            else ->
                                ErrorState(
                                    title = "Request Failed",
                                    message = error.message ?: "Failed to send reset code. Please try again.",
                                    type = ErrorType.ERROR
                                )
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
                // This runs only after a successful tryLock, because a failed one returns before
                // try. It frees the lock even if the repository throws, so later requests are not
                // ignored.
                requestMutex.unlock()
            }
        }
    }
    
    private fun startResendCountdown() {
        // The counter shows 60 at once, before the first one-second delay.
        _uiState.update { it.copy(canResend = false, resendCountdown = 60) }

        // Cancelling first stops two loops from writing the counter in turn.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Over 60 seconds it writes 59 down to 0, then turns resending back on.
            for (i in 59 downTo 0) {
                delay(1000)
                _uiState.update { it.copy(resendCountdown = i) }
            }
            _uiState.update { it.copy(canResend = true, resendCountdown = 0) }
        }
    }
    
    private fun validateEmail(): Boolean {
        val email = _uiState.value.email.trim()
        
        if (email.isBlank()) {
            _uiState.update { it.copy(emailError = "Email is required") }
            return false
        }
        
        // The address must match the whole Android email pattern, not just part of it.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _uiState.update { it.copy(emailError = "Invalid email address") }
            return false
        }
        
        return true
    }
    
    private fun maskEmail(email: String): String {
        val parts = email.split("@")
        // No "@" or more than one means there is nothing to mask, so the address is returned
        // unchanged.
        if (parts.size != 2) return email
        
        val localPart = parts[0]
        val domain = parts[1]
        
        return if (localPart.length <= 2) {
            "${localPart[0]}***@$domain"
        } else {
            "${localPart.substring(0, 2)}***@$domain"
        }
    }
    
    fun clearError() {
        _uiState.update { it.copy(errorState = null) }
    }
    
    fun resetState() {
        // Cancelling before the state is replaced stops an old countdown from writing into the
        // fresh state.
        countdownJob?.cancel()
        _uiState.value = ForgotPasswordUiState()
    }
    
    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
    }
}
