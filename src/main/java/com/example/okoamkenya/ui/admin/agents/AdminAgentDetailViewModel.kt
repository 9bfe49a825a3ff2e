/*
 * Drives an admin screen for one agent. It confirms the session, loads that agent's profile using
 * the id passed in the navigation arguments, and runs admin actions against the agent through the
 * referral repository. All results flow into a single immutable UI state exposed as a StateFlow,
 * and each method changes it only by copying it inside update. Successful results replace the
 * shown profile and set a progress or success flag. Every failure goes through one shared handler,
 * which chooses between a session-expired state and a shown error message. The screen resets
 * one-shot flags by calling the matching handled methods after it reacts.
 */
package com.example.okoamkenya.ui.admin.agents

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View model for the admin agent detail screen.
 *
 * Handles loading the agent profile and performing admin actions
 * such as verifying, suspending, reactivating or deactivating an agent
 * and updating their commission rate.
 *
 * @param savedStateHandle State handle that provides Navigation arguments (agentId)
 * @param referralRepository The repository for loading agent profiles and agent actions
 * @param authRepository The repository for authentication checks
 *
 * @see AdminAgentDetailUiState
 */
class AdminAgentDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Read once at construction. checkNotNull throws IllegalStateException if the navigation
     * arguments lack agentId, so the view model cannot be built without it, and every later call
     * targets this same agent.
     */
    private val agentId: String = checkNotNull(savedStateHandle["agentId"])

    /**
     * Only this class writes the mutable flow and the screen sees the read-only view, so all state
     * changes go through the update calls below.
     */
    private val _uiState = MutableStateFlow(AdminAgentDetailUiState())
    val uiState: StateFlow<AdminAgentDetailUiState> = _uiState.asStateFlow()

    /**
     * Runs the session check as soon as the view model is created, which also starts the first
     * profile load.
     */
    init {
        checkAuthentication()
    }

    /**
     * Verifies that the user is authenticated and, while still loading,
     * loads the agent profile.
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                // An unauthenticated repository and a missing current user end the same way:
                // loading stops, sessionExpired is raised and no profile request is made.
                if (!authRepository.isAuthenticated()) {
                    _uiState.update {
                        it.copy(isLoading = false, sessionExpired = true)
                    }
                    return@launch
                }

                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update {
                        it.copy(isLoading = false, sessionExpired = true)
                    }
                    return@launch
                }

                // Falls back to "User" when the account has no first name, and clears any earlier
                // sessionExpired flag.
                _uiState.update {
                    it.copy(
                        userFirstName = user.firstName ?: "User",
                        sessionExpired = false
                    )
                }

                // The profile is fetched only while isLoading is still set. Once a load has
                // succeeded or failed that flag is false, so calling checkAuthentication again
                // does not refetch. The load runs in its own coroutine, so this one ends before
                // the profile arrives.
                if (_uiState.value.isLoading) {
                    loadAgentProfile()
                }
            } catch (e: Exception) {
                Log.e("DashboardViewModel", "Auth check failed", e)
                // Any exception from the auth checks is treated as an expired session rather than
                // shown as an error.
                _uiState.update {
                    it.copy(isLoading = false, sessionExpired = true)
                }
            }
        }
    }

    /**
     * Loads the full agent profile from the backend.
     */
    private fun loadAgentProfile() {
        viewModelScope.launch {
            // Clears a stale error before the request but does not set isLoading, so during a
            // refresh the current profile stays visible.
            _uiState.update { it.copy(errorMessage = null) }

            // Passing true on failure lets handleError switch isLoading off, so the screen leaves
            // its initial loading state even when the load fails.
            referralRepository.getAgentProfileById(agentId)
                .onSuccess { profile ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            profile = profile,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, true)
                }
        }
    }

    /**
     * Verifies the agent.
     *
     * After verification succeeds, the UI state is updated with the returned
     * agent profile and the verification success flag.
     */
    fun verifyAgent() {
        viewModelScope.launch {
            // isVerifying is set and the old error dropped first, so the screen shows progress
            // until the result returns.
            _uiState.update { it.copy(isVerifying = true, errorMessage = null) }

            referralRepository.verifyAgent(agentId)
                .onSuccess { updatedAgent ->
                    _uiState.update {
                        // verificationSuccess stays true until onVerificationSuccessHandled clears
                        // it, so the screen can react to it once.
                        it.copy(
                            isVerifying = false,
                            profile = updatedAgent,
                            errorMessage = null,
                            verificationSuccess = true
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, false)
                }
        }
    }

    /**
     * Refreshes the agent profile data.
     */
    fun refresh() {
        // Reuses the same load path, so a failed refresh is reported through handleError with
        // isLoading cleared.
        loadAgentProfile()
    }

    /**
     * Handles errors from repository calls.
     */
    private fun handleError(exception: Throwable, isLoading: Boolean) {
        // A throwable with no message is shown as the generic text and can never count as a
        // session failure.
        val errorMsg = exception.message ?: "An error occurred"

        // Session failures are detected only by text. A message such as "Session expired, please
        // login again" matches case-insensitively and sets sessionExpired, clearing all three
        // progress flags but leaving errorMessage as it was.
        if (errorMsg.contains("session", ignoreCase = true) ||
            errorMsg.contains("login again", ignoreCase = true)
        ) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isVerifying = false,
                    isActionInProgress = false,
                    sessionExpired = true
                )
            }
        } else {
            // Any other message becomes errorMessage and clears isVerifying and
            // isActionInProgress. For example, "Network timeout" from verifyAgent arrives with
            // isLoading false, so the current isLoading value is kept; only the profile load
            // passes true to switch loading off.
            _uiState.update {
                it.copy(
                    isLoading = if (isLoading) false else it.isLoading,
                    isVerifying = false,
                    isActionInProgress = false,
                    errorMessage = errorMsg
                )
            }
        }
    }

    /**
     * Called by the screen once it has shown the error, so the same message is not shown again.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Resets the one-shot session flag after the screen has reacted to it.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }

    fun onVerificationSuccessHandled() {
        _uiState.update { it.copy(verificationSuccess = false) }
    }

    /**
     * Suspends the agent.
     *
     * @param reason The reason for suspension
     */
    fun suspendAgent(reason: String) {
        viewModelScope.launch {
            // The suspend, reactivate, commission and deactivate actions share isActionInProgress,
            // actionSuccess and successMessage, so the screen needs one progress indicator and one
            // message slot for all of them.
            _uiState.update { it.copy(errorMessage = null, isActionInProgress = true) }

            referralRepository.suspendAgent(agentId, reason)
                .onSuccess { updatedAgent ->
                    _uiState.update {
                        // The returned agent replaces the shown profile, so its new status appears
                        // without a reload.
                        it.copy(
                            profile = updatedAgent,
                            errorMessage = null,
                            isActionInProgress = false,
                            actionSuccess = true,
                            successMessage = "Agent suspended successfully"
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, false)
                }
        }
    }

    /**
     * Reactivates a previously suspended agent.
     */
    fun reactivateAgent() {
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, isActionInProgress = true) }

            referralRepository.reactivateAgent(agentId)
                .onSuccess { updatedAgent ->
                    _uiState.update {
                        it.copy(
                            profile = updatedAgent,
                            errorMessage = null,
                            isActionInProgress = false,
                            actionSuccess = true,
                            successMessage = "Agent reactivated successfully"
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, false)
                }
        }
    }

    /**
     * Updates the commission rate for this agent.
     *
     * @param newRate The new commission rate
     */
    fun updateCommissionRate(newRate: Double) {
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, isActionInProgress = true) }

            // newRate is passed on as given, with no range check in this method.
            referralRepository.updateAgentCommissionRate(agentId, newRate)
                .onSuccess { updatedAgent ->
                    _uiState.update {
                        it.copy(
                            profile = updatedAgent,
                            errorMessage = null,
                            isActionInProgress = false,
                            actionSuccess = true,
                            successMessage = "Commission rate updated successfully"
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, false)
                }
        }
    }

    /**
     * Deactivates the agent.
     */
    fun deactivateAgent() {
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, isActionInProgress = true) }

            referralRepository.deactivateAgent(agentId)
                .onSuccess {
                    // Unlike the other actions, success here leaves profile unchanged because the
                    // call's result value is not read. The shown profile only changes on the next
                    // load.
                    _uiState.update {
                        it.copy(
                            errorMessage = null,
                            isActionInProgress = false,
                            actionSuccess = true,
                            successMessage = "Agent deactivated successfully"
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, false)
                }
        }
    }
}
