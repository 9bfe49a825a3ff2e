/*
 * Holds the agent referrals screen state in one StateFlow, where each change replaces the whole
 * state through copy. On creation it checks the session through the auth repository and then loads
 * referrals from the referral repository. A missing session, a failed check or a session-related
 * load failure sets sessionExpired instead of error. Search text filters the loaded list locally,
 * while a status filter is applied by loading again from the repository.
 */
package com.example.okoamkenya.ui.agent.referrals

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.model.referrals.ReferralStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgentReferralsViewModel(
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Only this class writes the state; callers read it through the read-only uiState.
     */
    private val _uiState = MutableStateFlow(AgentReferralsUiState())
    val uiState: StateFlow<AgentReferralsUiState> = _uiState.asStateFlow()

    init {
        // Runs at construction, so the first load starts without any call from the UI.
        checkAuthentication()
    }

    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                val isAuthenticated = authRepository.isAuthenticated()

                if (!isAuthenticated) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            sessionExpired = true
                        )
                    }
                    return@launch
                }

                // An authenticated check can still return no user, and that case is treated the
                // same as an expired session.
                val user: User? = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            sessionExpired = true
                        )
                    }
                    return@launch
                }

                _uiState.update {
                    it.copy(
                        userName = user.firstName ?: "User",
                        sessionExpired = false
                    )
                }

                // Load referrals after auth check
                if (_uiState.value.isLoading) {
                    // Runs only while isLoading is still set. Both outcomes of loadReferrals clear
                    // that flag, so a later checkAuthentication call does not load again. The load
                    // runs in its own coroutine, so this call returns before the load finishes.
                    loadReferrals()
                }

            } catch (e: Exception) {
                // Any exception from either repository call is logged and treated as an expired
                // session.
                Log.e("DashboardViewModel", "Auth check failed", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        sessionExpired = true
                    )
                }
            }
        }
    }

    fun loadReferrals(status: ReferralStatus? = null) {
        viewModelScope.launch {
            // Only the old error is cleared here; isLoading is left as it is.
            _uiState.update { it.copy(error = null) }

            referralRepository.getMyReferrals(status)
                .onSuccess { referrals ->
                    _uiState.update {
                        // The current search query is applied to the new list so an active search
                        // stays in effect. selectedFilter changes only on success, so a failed
                        // filter change keeps the previous selection.
                        it.copy(
                            isLoading = false,
                            referrals = referrals,
                            filteredReferrals = filterReferrals(referrals, it.searchQuery),
                            selectedFilter = status,
                            error = null
                        )
                    }
                }
                .onFailure { exception ->
                    val message = exception.message ?: "Failed to load referrals"

                    // The match ignores case, so a message like "Session expired" sets
                    // sessionExpired and leaves error null.
                    if (message.contains("session", ignoreCase = true)) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                sessionExpired = true
                            )
                        }
                    } else {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                error = message
                            )
                        }
                    }
                }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // isRefreshing is separate from isLoading, and the last filter that loaded
            // successfully is reused.
            _uiState.update { it.copy(isRefreshing = true, error = null) }

            referralRepository.getMyReferrals(_uiState.value.selectedFilter)
                .onSuccess { referrals ->
                    _uiState.update {
                        it.copy(
                            isRefreshing = false,
                            referrals = referrals,
                            filteredReferrals = filterReferrals(referrals, it.searchQuery),
                            error = null
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.update {
                        // Unlike loadReferrals, a failure here is never checked for a session
                        // message, so every failure becomes error text.
                        it.copy(
                            isRefreshing = false,
                            error = exception.message ?: "Failed to refresh"
                        )
                    }
                }
        }
    }

    fun onSearchQueryChange(query: String) {
        // Filtering always starts from the full list, so a shorter or cleared query brings back
        // hidden items.
        _uiState.update { state ->
            state.copy(
                searchQuery = query,
                filteredReferrals = filterReferrals(state.referrals, query)
            )
        }
    }

    fun onFilterSelected(status: ReferralStatus?) {
        // A status filter triggers a new repository load rather than local filtering.
        loadReferrals(status)
    }

    private fun filterReferrals(
        referrals: List<Referral>,
        query: String
    ): List<Referral> {
        // A blank query, including spaces only, returns the list unfiltered.
        if (query.isBlank()) return referrals

        val lowercaseQuery = query.lowercase()
        // Name and email are compared in lowercase, so "JOHN" matches "John Doe". Phone numbers
        // are matched against the query as typed. A referral with a null user never matches a
        // non-blank query.
        return referrals.filter { referral ->
            referral.user?.fullName?.lowercase()?.contains(lowercaseQuery) == true ||
                    referral.user?.phoneNumber?.contains(query) == true ||
                    referral.user?.email?.lowercase()?.contains(lowercaseQuery) == true
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun onSessionExpiredHandled() {
        // Resets the flag so the same expiry is not reported again.
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
