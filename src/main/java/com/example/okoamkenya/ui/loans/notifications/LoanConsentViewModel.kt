/*
 * Drives a screen of pending loan consents. After an auth check it fetches the list through
 * AdminLoanRepository, lets the user open one consent (directly or by token), and sends accept,
 * reject or extension requests. Results reach the UI through four StateFlows, each backed by a
 * private MutableStateFlow that only this class writes. Every action runs in its own
 * viewModelScope coroutine, so overlapping calls each write uiState and the last one to finish
 * wins. All failures pass through mapConsentError, and its "Session Expired" title is what sets
 * isSessionExpired.
 */
package com.example.okoamkenya.ui.loans.notifications

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.model.loans.applications.ApprovalNotification
import com.example.okoamkenya.ui.auth.login.ErrorState
import com.example.okoamkenya.ui.components.ErrorType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoanConsentViewModel(
    private val repository: AdminLoanRepository,
    private val authRepository: AuthRepository,
): ViewModel() {
    private val _pendingConsents = MutableStateFlow<List<ApprovalNotification>>(emptyList())
    val pendingConsents: StateFlow<List<ApprovalNotification>> = _pendingConsents.asStateFlow()

    private val _selectedConsent = MutableStateFlow<ApprovalNotification?>(null)
    val selectedConsent: StateFlow<ApprovalNotification?> = _selectedConsent.asStateFlow()

    /**
     * Holds the server's message from the last successful accept, reject or extension. It stays
     * set until clearSuccess runs or a later success overwrites it.
     */
    private val _responseSuccess = MutableStateFlow<String?>(null)
    val responseSuccess: StateFlow<String?> = _responseSuccess.asStateFlow()

    private val _uiState = MutableStateFlow(ConsentUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Runs on creation, so the session check and the first load start without any call from the
     * UI.
     */
    init {
        checkAuthentication()
    }

    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                // An unauthenticated user stops here with isSessionExpired set, and no fetch is
                // made.
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
                    return@launch
                }

                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
                } else {
                    // Clears any earlier expired flag and records the first name, falling back to
                    // "User" when it is null.
                    _uiState.update {
                        it.copy(
                            isSessionExpired = false,
                            userName = user.firstName ?: "User"
                        )
                    }

                    // Load pending consents while still in the loading state
                    if (_uiState.value.isLoading) {
                        // This branch does not change isLoading. Whether the fetch runs depends on
                        // the value left by ConsentUiState or an earlier call, and if it is false
                        // the list is not fetched here.
                        loadPendingConsents()
                    }
                }
            } catch (e: Exception) {
                // Any exception from either auth call is treated as an expired session rather than
                // shown as an error.
                Log.e("DashboardViewModel", "Auth check failed", e)
                _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
            }
        }
    }

    fun loadPendingConsents() {
        viewModelScope.launch {
            // Drops the previous error before the request, so a stale message isn't shown while
            // loading.
            _uiState.update { it.copy(isLoading = true, error = null) }

            val result = repository.getPendingConsents()
            Log.d("DashboardViewModel", result.toString())
            result
                .onSuccess { consents ->
                    _pendingConsents.value = consents
                    _uiState.update { it.copy(isLoading = false, error = null) }
                }
                .onFailure { error ->
                    val errorState = mapConsentError(error)
                    // Unlike the other failure paths, this one only ever sets isSessionExpired to
                    // true and leaves it unchanged for other errors. The others overwrite it with
                    // the result of the title comparison.
                    if (errorState.title == "Session Expired") {
                        _uiState.update { it.copy(isLoading = false, error = errorState, isSessionExpired = true) }
                    } else {
                        _uiState.update { it.copy(isLoading = false, error = errorState) }
                    }
                }
        }
    }

    fun loadConsentByToken(token: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            repository.getConsentDetails(token)
                .onSuccess { consent ->
                    _selectedConsent.value = consent
                    _uiState.update { it.copy(isLoading = false, error = null) }
                }
                .onFailure { error ->
                    val errorState = mapConsentError(error)
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = errorState,
                            isSessionExpired = errorState.title == "Session Expired"
                        )
                    }
                }
        }
    }

    fun acceptLoan(consentToken: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            repository.acceptLoan(consentToken)
                .onSuccess { response ->
                    _responseSuccess.value = response.message
                    _uiState.update { it.copy(isLoading = false, error = null) }
                    // Reloads the list so it matches the server after the change. This starts a
                    // new coroutine that sets isLoading back to true until that fetch completes.
                    loadPendingConsents()
                }
                .onFailure { error ->
                    val errorState = mapConsentError(error)
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = errorState,
                            isSessionExpired = errorState.title == "Session Expired"

                        )
                    }
                }
        }
    }

    fun rejectLoan(consentToken: String, reason: String?) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            repository.rejectLoan(consentToken, reason)
                .onSuccess { response ->
                    _responseSuccess.value = response.message
                    _uiState.update { it.copy(isLoading = false, error = null) }
                    // Reloads the list after the rejection, the same way acceptLoan does.
                    loadPendingConsents()
                }
                .onFailure { error ->
                    val errorState = mapConsentError(error)
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = errorState,
                            isSessionExpired = errorState.title == "Session Expired"
                        )
                    }
                }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun clearSuccess() {
        _responseSuccess.value = null
    }

    /**
     * The first matching branch wins, so a message such as "network timeout, token expired" maps
     * to Connection Error, not Session Expired. A null message skips all three checks and gives
     * the generic title with the fallback text. Every action uses this mapping, so a "not found"
     * failure from acceptLoan also shows the "No Consents" wording.
     */
    private fun mapConsentError(exception: Throwable): ErrorState {
        return when {
            exception.message?.contains("network", ignoreCase = true) == true -> ErrorState(
                title = "Connection Error",
                message = "Please check your internet connection and try again.",
                type = ErrorType.WARNING
            )

            // Every failure handler compares against this title string to set isSessionExpired, so
            // renaming it would stop session expiry being detected.
            exception.message?.contains("expired", ignoreCase = true) == true ||
                    exception.message?.contains("unauthorized", ignoreCase = true) == true -> ErrorState(
                title = "Session Expired",
                message = "Your session has expired. Please log in again.",
                type = ErrorType.INFO
            )

            exception.message?.contains("not found", ignoreCase = true) == true -> ErrorState(
                title = "No Consents",
                message = "There are no pending consents at the moment.",
                type = ErrorType.INFO
            )

            else -> ErrorState(
                title = "Failed to Load Consents",
                message = exception.message
                    ?: "An unexpected error occurred. Please try again.",
                type = ErrorType.ERROR
            )
        }
    }

    fun requestExtension(
        consentToken: String,
        days: Int,
        reason: String
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            // days and reason are passed as given, with no range check here, so zero or negative
            // days reach the repository unchanged.
            repository.requestConsentExtension(
                consentToken = consentToken,
                days = days,
                reason = reason
            )
                .onSuccess { response ->
                    _responseSuccess.value = response.message
                    _uiState.update { it.copy(isLoading = false, error = null) }
                    loadPendingConsents()
                }
                .onFailure { error ->
                    val errorState = mapConsentError(error)
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = errorState,
                            isSessionExpired = errorState.title == "Session Expired"
                        )
                    }
                }
        }
    }

    /**
     * Makes the same fetch as loadPendingConsents but toggles isRefreshing instead of isLoading,
     * so a refresh indicator can show without the full loading state. isLoading is left as it is.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, isRefreshing = true) }

            repository.getPendingConsents()
                .onSuccess { consents ->
                    _pendingConsents.value = consents
                    _uiState.update { it.copy(error = null, isRefreshing = false) }
                }
                .onFailure { error ->
                    val errorState = mapConsentError(error)
                    _uiState.update {
                        it.copy(
                            error = errorState,
                            isRefreshing = false,
                            isSessionExpired = errorState.title == "Session Expired"
                        )
                    }
                }
        }
    }

    /**
     * Sets the selection from an item already in memory with no network call, unlike
     * loadConsentByToken.
     */
    fun selectConsent(consent: ApprovalNotification) {
        _selectedConsent.value = consent
    }

    fun clearSelection() {
        _selectedConsent.value = null
    }
}
