/*
 * Holds an agent's commission list and commission summary in one StateFlow of
 * AgentCommissionsUiState that the UI observes. On creation it checks the session and, if a user
 * is found, starts the commission and summary loads as separate coroutines. Refresh and filter
 * changes fetch again through the same repository. Every commission or refresh failure goes
 * through handleError, which turns session-related messages into a sessionExpired flag and others
 * into errorMessage. The UI resets those flags with clearError and onSessionExpiredHandled.
 */
package com.example.okoamkenya.ui.agent

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.model.referrals.CommissionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgentCommissionsViewModel(
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AgentCommissionsUiState())
    val uiState: StateFlow<AgentCommissionsUiState> = _uiState.asStateFlow()

    init {
        checkAuthentication()
    }

    /**
     * Marks the session expired when the repository reports no authentication, returns no user, or
     * throws. Otherwise it stores the user's first name, using "User" when that is null.
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
                    return@launch
                }

                val currentUser = authRepository.getCurrentUser()
                if (currentUser == null) {
                    _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
                    return@launch
                }

                _uiState.update { it.copy(firstName = currentUser.firstName ?: "User", sessionExpired = false) }

                // Initial load only while the first load is still pending
                if (_uiState.value.isLoading) {
                    // Each call launches its own coroutine, so the two requests run at the same
                    // time and may finish in either order.
                    loadCommissions()
                    loadSummary()
                }
            } catch (e: Exception) {
                Log.e("DashboardViewModel", "Auth check failed", e)
                _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
            }
        }
    }

    /**
     * A null status asks the repository for all commissions. On success the same list fills both
     * commissions and filteredCommissions, and the filter that was used is recorded.
     */
    fun loadCommissions(status: CommissionStatus? = null) {
        viewModelScope.launch {
            // Clears any earlier error before the request, so a stale message is not shown while
            // loading.
            _uiState.update { it.copy(errorMessage = null) }

            referralRepository.getMyCommissions(status = status)
                .onSuccess { commissions ->
                    _uiState.update {
                        it.copy(
                            isLoading                = false,
                            commissions         = commissions,
                            filteredCommissions = commissions,
                            selectedFilter      = status,
                            errorMessage             = null
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, isLoading = true)
                }
        }
    }

    private fun loadSummary() {
        viewModelScope.launch {
            referralRepository.getCommissionSummary()
                .onSuccess { summary ->
                    _uiState.update { it.copy(summary = summary) }
                }
                .onFailure { exception ->
                    if (_uiState.value.commissions.isEmpty()) {
                        // A summary failure is reported only while no commissions are held.
                        // Because this load runs alongside loadCommissions, the result depends on
                        // which request finishes first.
                        handleError(exception, isLoading = true)
                    }
                }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }

            val currentFilter = _uiState.value.selectedFilter

            // The two requests run one after the other in this coroutine, commissions first.
            val commissionsResult = referralRepository.getMyCommissions(status = currentFilter)
            val summaryResult = referralRepository.getCommissionSummary()

            // These flags are set inside the onFailure lambda and read after both results have
            // been handled.
            var hasError = false
            var errorMsg = ""

            commissionsResult.onSuccess { commissions ->
                _uiState.update {
                    it.copy(commissions = commissions, filteredCommissions = commissions)
                }
            }.onFailure { exception ->
                hasError = true
                errorMsg = exception.message ?: "Failed to refresh"
            }

            // A failed summary does not count as a refresh error
            summaryResult.onSuccess { s ->
                _uiState.update { it.copy(summary = s) }
            }

            if (hasError) {
                // The message is wrapped again so handleError applies its usual session check.
                // Passing isLoading = false leaves the current isLoading value untouched.
                handleError(Exception(errorMsg), isLoading = false)
            } else {
                _uiState.update { it.copy(isRefreshing = false, errorMessage = null) }
            }
        }
    }

    fun onFilterSelected(status: CommissionStatus?) {
        // selectedFilter changes only when the load succeeds, so a failed filter change keeps the
        // previous selection.
        loadCommissions(status = status)
    }

    private fun handleError(exception: Throwable, isLoading: Boolean) {
        val errorMsg = exception.message ?: "An error occurred"
        // For example, "Your session has expired" sets sessionExpired and leaves errorMessage
        // unchanged, while "Network timeout" becomes the errorMessage.
        if (errorMsg.contains("session", ignoreCase = true) || errorMsg.contains("login again", ignoreCase = true)) {
            _uiState.update { it.copy(isLoading = false, isRefreshing = false, sessionExpired = true) }
        } else {
            _uiState.update {
                // When isLoading is true, loading is forced off; when it is false, the existing
                // value is kept.
                it.copy(
                    isLoading     = if (isLoading) false else it.isLoading,
                    isRefreshing = false,
                    errorMessage            = errorMsg
                )
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Resets the flag after the UI has acted on it, so the expiry is not handled again the next
     * time the state is collected.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
