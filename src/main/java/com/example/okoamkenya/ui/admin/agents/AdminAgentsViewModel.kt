/*
 * Drives an admin screen that lists referral agents and publishes everything through one
 * StateFlow. An authentication check runs in init, and a successful check starts the first agent
 * fetch. Each fetch also recomputes the counts and the commission total. Typing a search narrows
 * the loaded list in memory, while changing the filter or refreshing fetches again. A failure
 * whose message mentions the session sets sessionExpired, and the UI clears that flag through
 * onSessionExpiredHandled.
 */
package com.example.okoamkenya.ui.admin.agents

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.model.referrals.AgentStatus
import com.example.okoamkenya.network.AgentWithUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminAgentsViewModel(
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every method writes through update, so each change is applied to the latest state rather
     * than to a stale copy.
     */
    private val _uiState = MutableStateFlow(AdminAgentsUiState())
    val uiState: StateFlow<AdminAgentsUiState> = _uiState.asStateFlow()

    init {
        checkAuthentication()
    }

    /**
     * Check if user is authenticated
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                // An unauthenticated repository marks the session expired and stops the loading
                // flag without asking for the user.
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
                    return@launch
                }

                val user = authRepository.getCurrentUser()

                if (user == null) {
                    _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
                } else {
                    // A null first name is shown as "User".
                    _uiState.update { it.copy(sessionExpired = false, userName = user.firstName ?: "User") }

                    // Only load agents if authenticated
                    if (_uiState.value.isLoading) {
                        // isLoading is read after the update above, and both loadAgents and
                        // handleError clear it, so a later call to checkAuthentication does not
                        // fetch again.
                        loadAgents()
                    }
                }
            } catch (e: Exception) {
                Log.e("DashboardViewModel", "Auth check failed", e)
                // Any exception during the check is treated as an expired session.
                _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
            }
        }
    }

    /**
     * Load all agents
     */
    fun loadAgents(status: AgentStatus? = null) {
        viewModelScope.launch {
            // Only the old error is cleared here, and isLoading is left as it is.
            _uiState.update { it.copy(error = null) }

            // The repository returns a Result, and a failure goes to handleError with isLoading =
            // true so the loading flag is cleared.
            referralRepository.getAllAgents(status)
                .onSuccess { agents ->
                    val stats = calculateStats(agents)

                    // The filtered list uses the searchQuery current at update time, so a query
                    // typed during the fetch still applies. selectedFilter is stored only on
                    // success, and refresh reuses it.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            agents = agents,
                            filteredAgents = filterAgents(agents, it.searchQuery),
                            selectedFilter = status,
                            error = null,
                            totalAgents = stats.total,
                            activeAgents = stats.active,
                            pendingAgents = stats.pending,
                            totalCommissionsEarned = stats.commissionsEarned
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, isLoading = true)
                }
        }
    }

    /**
     * Refresh agents list
     */
    fun refresh() {
        viewModelScope.launch {
            // This path uses isRefreshing rather than isLoading, and its failure path passes
            // isLoading = false so an existing loading flag is left untouched.
            _uiState.update { it.copy(isRefreshing = true, error = null) }

            referralRepository.getAllAgents(_uiState.value.selectedFilter)
                .onSuccess { agents ->
                    val stats = calculateStats(agents)

                    _uiState.update {
                        it.copy(
                            isRefreshing = false,
                            agents = agents,
                            filteredAgents = filterAgents(agents, it.searchQuery),
                            error = null,
                            totalAgents = stats.total,
                            activeAgents = stats.active,
                            pendingAgents = stats.pending,
                            totalCommissionsEarned = stats.commissionsEarned
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, isLoading = false)
                }
        }
    }

    /**
     * Update search query
     */
    fun onSearchQueryChange(query: String) {
        // Only the already loaded agents are filtered, and no repository call is made.
        _uiState.update {
            it.copy(
                searchQuery = query,
                filteredAgents = filterAgents(it.agents, query)
            )
        }
    }

    /**
     * Apply filter by status
     */
    fun onFilterSelected(status: AgentStatus?) {
        // The new filter is recorded only if the fetch it triggers succeeds.
        loadAgents(status)
    }

    /**
     * Filter agents based on search query
     */
    private fun filterAgents(agents: List<AgentWithUser>, query: String): List<AgentWithUser> {
        // A blank or whitespace-only query returns the full list unchanged.
        if (query.isBlank()) return agents

        val lowerQuery = query.lowercase()
        // Name, email and referral code are compared case-insensitively, while the phone number is
        // matched against the raw query. For example, the query "KE12" matches the referral code
        // "ke123".
        return agents.filter { agent ->
            agent.user.fullName.lowercase().contains(lowerQuery) ||
                    agent.user.phoneNumber.contains(query) ||
                    agent.user.email.lowercase().contains(lowerQuery) ||
                    agent.referralCode.lowercase().contains(lowerQuery)
        }
    }

    /**
     * Calculate agent statistics
     */
    private fun calculateStats(agents: List<AgentWithUser>): AgentStats {
        // total counts agents of every status, so for ACTIVE, ACTIVE, PENDING_VERIFICATION and one
        // other status, total is 4, active is 2 and pending is 1.
        val total = agents.size
        val active = agents.count { it.status == AgentStatus.ACTIVE }
        val pending = agents.count { it.status == AgentStatus.PENDING_VERIFICATION }
        val commissionsEarned = agents.sumOf { it.totalCommissionEarned }

        return AgentStats(total, active, pending, commissionsEarned)
    }

    /**
     * Handle errors (including session expiration)
     */
    private fun handleError(exception: Throwable, isLoading: Boolean) {
        // A null message falls back to generic text that never matches the session checks.
        val errorMessage = exception.message ?: "An error occurred"

        // Session expiry is detected only from the message text, ignoring case, and in that case
        // no error text is shown.
        if (errorMessage.contains("session", ignoreCase = true) ||
            errorMessage.contains("login again", ignoreCase = true)) {
            _uiState.update { it.copy(isLoading = false, isRefreshing = false, sessionExpired = true) }
        } else {
            _uiState.update {
                it.copy(
                    isLoading = if (isLoading) false else it.isLoading,
                    isRefreshing = false,
                    error = errorMessage
                )
            }
        }
    }

    /**
     * Clear error message
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Handle session expiration
     */
    fun onSessionExpiredHandled() {
        // The UI calls this after reacting to sessionExpired, so the flag does not trigger again.
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
