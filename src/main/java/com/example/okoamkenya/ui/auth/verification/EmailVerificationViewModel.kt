/*
 * Drives an email one-time-code verification screen by keeping a single immutable UI state in a
 * StateFlow and replacing it through copy updates as user input and repository results arrive.
 * Sending or resending a code stores the returned email and expiry, then starts a 60-second
 * countdown that blocks resending until it ends. A successful verification stops that countdown.
 * Verification runs only once six digits are entered, and its failures are split between a field
 * error and a general error by their message text.
 */
package com.example.okoamkenya.ui.auth.verification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.VerificationRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EmailVerificationViewModel(
    private val verificationRepository: VerificationRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(EmailVerificationUiState())
    val uiState: StateFlow<EmailVerificationUiState> = _uiState.asStateFlow()

    private var timerJob: Job? = null

    fun onOtpChange(value: String) {
        // Input with any non-digit is dropped whole and the previous code is kept. An empty string
        // passes, so the field can be cleared, and no length limit is applied here.
        if (value.all { it.isDigit() }) {
            _uiState.update { it.copy(otpCode = value, otpError = null, error = null) }
        }
    }

    fun sendOtp(email: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, error = null) }
            verificationRepository.sendEmailOtp(email)
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            isSending = false,
                            email = response.email,
                            expiresIn = response.expiresIn
                        )
                    }
                    // The countdown starts only after a successful send, so a failed send leaves
                    // the resend state as it was.
                    startResendTimer()
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isSending = false,
                            error = error.message ?: "Failed to send OTP"
                        )
                    }
                }
        }
    }

    fun verifyOtp(email: String) {
        val code = _uiState.value.otpCode
        // For example, "12345" only sets otpError and makes no repository call.
        if (code.length != 6) {
            _uiState.update { it.copy(otpError = "Please enter 6-digit code") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isVerifying = true, otpError = null, error = null) }
            verificationRepository.verifyEmailOtp(email, code)
                .onSuccess { response ->
                    if (response.emailVerified) {
                        _uiState.update { it.copy(isVerifying = false, isVerified = true) }
                        stopResendTimer()
                    } else {
                        _uiState.update { it.copy(isVerifying = false, error = "Verification failed") }
                    }
                }
                .onFailure { error ->
                    val message = error.message ?: "Invalid OTP"
                    _uiState.update {
                        // Messages mentioning "Invalid OTP" or "attempt" in any case go to
                        // otpError, and all others go to error. For example, "Too many attempts"
                        // becomes otpError with error null.
                        it.copy(
                            isVerifying = false,
                            otpError = if (message.contains("Invalid OTP", ignoreCase = true) ||
                                message.contains("attempt", ignoreCase = true)) message else null,
                            error = if (message.contains("Invalid OTP", ignoreCase = true) ||
                                message.contains("attempt", ignoreCase = true)) null else message
                        )
                    }
                }
        }
    }

    fun resendOtp() {
        // This does nothing while the countdown is still running.
        if (!_uiState.value.canResend) return
        viewModelScope.launch {
            // The entered code is cleared together with both errors before the request is sent.
            _uiState.update { it.copy(isResending = true, otpCode = "", otpError = null, error = null) }
            verificationRepository.resendEmailOtp()
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            isResending = false,
                            email = response.email,
                            expiresIn = response.expiresIn
                        )
                    }
                    startResendTimer()
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isResending = false,
                            error = error.message ?: "Failed to resend OTP"
                        )
                    }
                }
        }
    }

    private fun startResendTimer() {
        // Cancelling any earlier job first keeps two loops from decrementing resendSeconds at the
        // same time.
        stopResendTimer()
        _uiState.update { it.copy(canResend = false, resendSeconds = 60) }
        timerJob = viewModelScope.launch {
            // Counts down once per second, then allows a resend
            var timeLeft = 60
            while (timeLeft > 0) {
                delay(1_000L)
                // After 60 ticks resendSeconds reads 0, and only then does canResend become true.
                timeLeft--
                _uiState.update { it.copy(resendSeconds = timeLeft) }
            }
            _uiState.update { it.copy(canResend = true) }
        }
    }

    private fun stopResendTimer() {
        // Cancelling leaves canResend and resendSeconds at their last values. After a successful
        // verification, resend therefore stays disabled.
        timerJob?.cancel()
        timerJob = null
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    override fun onCleared() {
        super.onCleared()
        stopResendTimer()
    }
}
