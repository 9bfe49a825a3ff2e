/*
 * Backs the password-reset code screen by keeping one immutable UI state in a StateFlow that the
 * view observes, and moving it through input filtering, verification, resending and two one-second
 * countdown timers. setEmail should run first, because verifyCode and resendCode read the email
 * from state and setEmail also starts the expiry timer. Six typed digits trigger verification
 * through AuthRepository, and failures are mapped to ErrorState values by matching words in the
 * exception message. A successful resend restarts both timers. Two mutexes drop overlapping
 * requests, and the stored jobs let a restart cancel the timer already running.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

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

class VerifyResetCodeViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * All writes except the one in resetState go through update, which keeps each
     * read-modify-write atomic when the timer coroutines and request coroutines change state at
     * the same time.
     */
    private val _uiState = MutableStateFlow(VerifyResetCodeUiState())
    val uiState: StateFlow<VerifyResetCodeUiState> = _uiState.asStateFlow()

    /**
     * Both mutexes are only taken with tryLock, so a call made while a request is in flight is
     * dropped instead of queued. For example, an auto-verify and a button tap close together
     * produce one request.
     */
    private val verifyMutex = Mutex()
    private val resendMutex = Mutex()
    /**
     * The running timer jobs are kept so that starting a timer again cancels the old loop;
     * otherwise two loops would both write the same countdown field.
     */
    private var countdownJob: Job? = null
    private var expiryJob: Job? = null

    fun setEmail(email: String) {
        _uiState.update { it.copy(email = email) }
        // Each call restarts the expiry timer but does not set expiryCountdown itself, so the
        // first value this timer writes, 599, appears after one second.
        startExpiryCountdown()
    }

    fun onCodeChange(value: String) {
        // Only allow digits and max 6 chars
        val filtered = value.filter { it.isDigit() }.take(6)
        _uiState.update { it.copy(code = filtered, errorMessage = null, error = null) }

        // Auto-verify when 6 digits entered
        if (filtered.length == 6) {
            // This runs on every change that leaves six digits, not only the first. Overlapping
            // calls are then dropped by the verify mutex.
            verifyCode()
        }
    }

    fun verifyCode() {
        // Validation runs before the coroutine is launched and reports through errorMessage, not
        // through error.
        if (!validateCode()) return

        viewModelScope.launch {
            // The return happens before the try block, so unlock in finally only runs when this
            // coroutine actually holds the lock.
            if (!verifyMutex.tryLock()) return@launch

            try {
                _uiState.update { it.copy(isVerifying = true, error = null) }

                val result = authRepository.verifyResetCode(
                    email = _uiState.value.email,
                    code = _uiState.value.code
                )

                result.fold(
                    onSuccess = { response ->
                        _uiState.update {
                            // isVerified copies the response flag, so a successful call can still
                            // leave it false.
                            it.copy(
                                isVerifying = false,
                                error = null,
                                isVerified = response.verified
                            )
                        }
                    },
                    onFailure = { error ->
                        val errorState = when {
                            // The branches are checked in order and the first match wins,
                            // case-insensitively. For example, "Network timeout" shows Connection
                            // Error, not Request Timeout. A null message fails every check and
                            // reaches the fallback text in the last branch.
                            error.message?.contains("network", true) == true -> {
                                ErrorState(
                                    title = "Connection Error",
                                    message = "Please check your internet connection and try again.",
                                    type = ErrorType.WARNING
                                )
                            }
                            error.message?.contains("invalid", true) == true ||
                                    error.message?.contains("incorrect", true) == true -> {
                                ErrorState(
                                    title = "Invalid Code",
                                    message = "The code you entered is incorrect. Please check and try again.",
                                    type = ErrorType.WARNING
                                )
                            }
                            error.message?.contains("expired", true) == true -> {
                                ErrorState(
                                    title = "Code Expired",
                                    message = "This code has expired. Please request a new one.",
                                    type = ErrorType.INFO
                                )
                            }
                            error.message?.contains("timeout", true) == true -> {
                                ErrorState(
                                    title = "Request Timeout",
                                    message = "The request took too long. Please try again.",
                                    type = ErrorType.WARNING
                                )
                            }
                            else -> {
                                ErrorState(
                                    title = "Verification Failed",
                                    message = error.message ?: "Invalid code. Please try again.",
                                    type = ErrorType.ERROR
                                )
                            }
                        }

                        _uiState.update {
                            // The code is cleared so the user must type six new digits, which is
                            // also what triggers the next auto-verify.
                            it.copy(
                                isVerifying = false,
                                error = errorState,
                                code = ""
                            )
                        }
                    }
                )
            } finally {
                verifyMutex.unlock()
            }
        }
    }

    fun resendCode() {
        viewModelScope.launch {
            if (!resendMutex.tryLock()) return@launch

            try {
                _uiState.update { it.copy(isLoading = true, error = null) }

                // A new code is requested with the same call that started the reset, using the
                // email held in state.
                val result = authRepository.requestPasswordReset(_uiState.value.email)
                result.fold(
                    onSuccess = {
                        _uiState.update {
                            // The 600 is shown at once, so the display jumps back before the
                            // restarted expiry loop writes its first tick of 599.
                            it.copy(
                                isLoading = false,
                                error = null,
                                code = "",
                                expiryCountdown = 600
                            )
                        }

                        startResendCountdown()
                        startExpiryCountdown()
                    },
                    onFailure = { error ->
                        val errorState = when {
                            error.message?.contains("network", true) == true -> {
                                ErrorState(
                                    title = "Connection Error",
                                    message = "Please check your internet connection and try again.",
                                    type = ErrorType.WARNING
                                )
                            }
                            // Same order as in verifyCode: a message that contains both "network"
                            // and "too many" is shown as a connection error.
                            error.message?.contains("rate limit", true) == true ||
                                    error.message?.contains("too many", true) == true -> {
                                ErrorState(
                                    title = "Too Many Requests",
                                    message = "Please wait a few minutes before requesting another code.",
                                    type = ErrorType.WARNING
                                )
                            }
                            error.message?.contains("timeout", true) == true -> {
                                ErrorState(
                                    title = "Request Timeout",
                                    message = "The request took too long. Please try again.",
                                    type = ErrorType.WARNING
                                )
                            }
                            else -> {
                                ErrorState(
                                    title = "Resend Failed",
                                    message = error.message ?: "Failed to resend code. Please try again.",
                                    type = ErrorType.ERROR
                                )
                            }
                        }

                        _uiState.update {
                            // Unlike a failed verification, a failed resend keeps the code already
                            // typed.
                            it.copy(
                                isLoading = false,
                                error = errorState
                            )
                        }
                    }
                )
            } finally {
                resendMutex.unlock()
            }
        }
    }

    private fun startResendCountdown() {
        // 60 is shown at once. The loop then writes 59 down to 0, one value per second, so
        // canResend turns true after about 60 seconds.
        _uiState.update { it.copy(canResend = false, resendCountdown = 60) }

        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            for (i in 59 downTo 0) {
                delay(1000)
                _uiState.update { it.copy(resendCountdown = i) }
            }
            // A cancelled job never gets here, so a restart leaves canResend false until the new
            // loop finishes.
            _uiState.update { it.copy(canResend = true, resendCountdown = 0) }
        }
    }

    private fun startExpiryCountdown() {
        expiryJob?.cancel()
        expiryJob = viewModelScope.launch {
            // 600 one-second ticks, about ten minutes, before the expired error is set.
            for (i in 599 downTo 0) {
                delay(1000)
                _uiState.update { it.copy(expiryCountdown = i) }
            }
            // Code expired
            _uiState.update {
                // Expiry only sets an error message. It does not clear the code or block
                // verifyCode, so the server's answer still decides whether the code is valid.
                it.copy(
                    error = ErrorState(
                        title = "Code Expired",
                        message = "This verification code has expired. Please request a new one.",
                        type = ErrorType.INFO
                    ),
                    expiryCountdown = 0
                )
            }
        }
    }

    private fun validateCode(): Boolean {
        // Only the length is checked. Digits are guaranteed only when the code arrives through
        // onCodeChange.
        if (_uiState.value.code.length != 6) {
            _uiState.update { it.copy(errorMessage = "Please enter complete 6-digit code") }
            return false
        }
        return true
    }

    fun formatTime(seconds: Int): String {
        val mins = seconds / 60
        val secs = seconds % 60
        // For example, 125 gives "2:05" and 600 gives "10:00". Formatting uses the default locale.
        return String.format("%d:%02d", mins, secs)
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun resetState() {
        // The timers are cancelled before the state is replaced, so a running loop cannot write
        // old countdown values into the fresh state.
        countdownJob?.cancel()
        expiryJob?.cancel()
        _uiState.value = VerifyResetCodeUiState()
    }

    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
        expiryJob?.cancel()
    }
}
