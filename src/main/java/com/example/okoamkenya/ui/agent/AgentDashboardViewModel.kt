/*
 * Publishes AgentDashboardUiState through a StateFlow that only this class writes. Construction
 * starts an authentication check, and when a user is found it fetches the dashboard from the
 * referral repository. Each fetch, whether initial or a refresh, copies the returned profile,
 * metrics and referrals into state. A failed fetch becomes either an error message or a
 * session-expired signal, which the UI clears through clearError and onSessionExpiredHandled after
 * reacting.
 */
package com.example.okoamkenya.ui.agent

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgentDashboardViewModel(
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy against the latest value, so
     * concurrent launches cannot overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(AgentDashboardUiState())
    val uiState: StateFlow<AgentDashboardUiState> = _uiState.asStateFlow()

    init {
        checkAuthentication()
    }

    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                // Not being authenticated, a null current user and a thrown exception all end the
                // same way: loading stops and sessionExpired is raised.
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
                    return@launch
                }
                val user = authRepository.getCurrentUser()
                if (user != null) {
                    // isLoading starts true and only a fetch outcome clears it. After any finished
                    // first attempt, successful or failed, calling this again does not fetch.
                    _uiState.update { it.copy(sessionExpired = false, userName = user.firstName ?: "User") }
                    // Only load if we haven't loaded yet
                    if (_uiState.value.isLoading) loadDashboard()
                } else {
                    _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
                }
            } catch (e: Exception) {
                Log.e("DashboardViewModel", "Auth check failed", e)
                _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
            }
        }
    }

    fun loadDashboard() {
        viewModelScope.launch {
            // isLoading is not set back to true here, so a retry after a failed first load runs
            // with the loading flag still false.
            _uiState.update { it.copy(error = null) }
            
            referralRepository.getAgentDashboard()
                .onSuccess { dashboard ->
                    _uiState.update { it.copy(
                        isLoading = false,
                        error = null,
                        profile = dashboard.profile,
                        metrics = dashboard.metrics,
                        recentReferrals = dashboard.recentReferrals
                    )}
                }
                .onFailure { e ->
                    val errorMessage = e.message ?: "Failed to load dashboard"
                    // Authentication errors mark the session as expired instead of showing an error
                    if (errorMessage.contains("session", ignoreCase = true) || 
                        errorMessage.contains("login again", ignoreCase = true)) {
                         _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
                    } else {
                        _uiState.update { it.copy(isLoading = false, error = errorMessage) }
                    }
                }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Refresh uses its own flag so the existing profile, metrics and referrals stay shown,
            // and a failure leaves them untouched.
            _uiState.update { it.copy(isRefreshing = true, error = null) }
            
            referralRepository.getAgentDashboard()
                .onSuccess { dashboard ->
                    _uiState.update { it.copy(
                        isRefreshing = false,
                        error = null,
                        profile = dashboard.profile,
                        metrics = dashboard.metrics,
                        recentReferrals = dashboard.recentReferrals
                    )}
                }
                .onFailure { e ->
                    val errorMessage = e.message ?: "Failed to refresh"
                    // Only "session" is matched here, so a message saying "login again" without
                    // that word shows as an error rather than an expiry.
                    if (errorMessage.contains("session", ignoreCase = true)) {
                        _uiState.update { it.copy(isRefreshing = false, sessionExpired = true) }
                    } else {
                        _uiState.update { it.copy(isRefreshing = false, error = errorMessage) }
                    }
                }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun onSessionExpiredHandled() {
        // Reset once the UI has reacted, so collecting the same state again does not repeat the
        // expiry handling.
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
