/*
 * Collects the signed-in agent's referrals, fetches each referral's loan applications, and
 * publishes those still awaiting review through one state flow. A load starts on construction;
 * loadPendingApplications and refresh run the same pipeline, but refresh first raises isRefreshing
 * and clears that flag instead of isLoading. Both send a failed referral fetch to handleError,
 * which sorts failures into an expired session or a visible error message. checkAuthentication
 * runs separately and can start a second load while isLoading is still set. The screen
 * acknowledges sessionExpired and errorMessage through onSessionExpiredHandled and clearError.
 */
package com.example.okoamkenya.ui.agent.reviews

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.referrals.Referral
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.LoanApplication

class AgentApplicationReviewsViewModel(
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every change goes through update, which applies a copy over the latest value, so coroutines
     * from overlapping loads, refreshes and auth checks each change only the fields they name.
     */
    private val _uiState = MutableStateFlow(AgentApplicationReviewsUiState())
    val uiState: StateFlow<AgentApplicationReviewsUiState> = _uiState.asStateFlow()

    init {
        // The fetch starts here, before and independent of any authentication check.
        loadPendingApplications()
    }


    /**
     * Runs two checks in order, isAuthenticated and then getCurrentUser; failing either, or
     * throwing, marks the session expired and clears isLoading. On success it stores the user's
     * first name, or "User" when that is null.
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                val isAuthenticated = authRepository.isAuthenticated()
                if (!isAuthenticated) {
                    _uiState.update {
                        it.copy(
                            sessionExpired = true,
                            isLoading = false
                        )
                    }
                    return@launch
                }

                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update {
                        it.copy(
                            sessionExpired = true,
                            isLoading = false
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

                // Load applications if authenticated and still loading
                if (_uiState.value.isLoading) {
                    // If the load started in init has not yet finished, this runs a second one
                    // alongside it; each writes a complete result, so the list from whichever
                    // finishes last is the one that stays.
                    loadPendingApplications()
                }
            } catch (e: Exception) {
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

    fun loadPendingApplications() {
        viewModelScope.launch {
            // Clears only a stale error; isLoading is left as it already is.
            _uiState.update { it.copy(errorMessage = null) }

            // Get all referrals
            val referralsResult = referralRepository.getMyReferrals()

            // Loans are fetched one referral at a time. A referral whose loan fetch fails is left
            // out of both lists rather than failing the whole load. A failed referral fetch goes
            // to handleError with isLoading set to true, so the loading flag is cleared.
            referralsResult.fold(
                onSuccess = { referrals ->
                    val referralList = mutableListOf<ReferralWithApplications>()
                    val pendingApplications = mutableListOf<Pair<Referral, LoanApplication>>()

                    // Get loans for each referral; referrals whose loans fail to load are skipped
                    referrals.forEach { referral ->
                        referralRepository.getReferralLoans(referral.userId).fold(
                            onSuccess = { loans ->
                                referralList.add(ReferralWithApplications(referral, loans))
                                // Filter pending applications
                                loans.filter { application ->
                                    application.status == LoanApplicationStatus.SUBMITTED ||
                                            application.status == LoanApplicationStatus.UNDER_REVIEW ||
                                            application.status == LoanApplicationStatus.AGENT_REVIEW
                                }.forEach { application ->
                                    pendingApplications.add(Pair(referral, application))
                                }
                            },
                            onFailure = { }
                        )
                    }

                    _uiState.update {
                        // Example: two referrals with 3 and 1 loans, two of them SUBMITTED,
                        // UNDER_REVIEW or AGENT_REVIEW, give 2 referral entries and pendingCount
                        // 2. The count always equals the size of the list it was taken from.
                        it.copy(
                            isLoading = false,
                            referrals = referralList,
                            pendingApplications = pendingApplications,
                            pendingCount = pendingApplications.size,
                            errorMessage = null
                        )
                    }
                },
                onFailure = { exception ->
                    handleError(exception, true)
                }
            )
        }
    }

    /**
     * Works like loadPendingApplications, but passes false to handleError on failure, so a refresh
     * failure never changes isLoading.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }

            val referralsResult = referralRepository.getMyReferrals()

            referralsResult.fold(
                onSuccess = { referrals ->
                    val referralList = mutableListOf<ReferralWithApplications>()
                    val pendingApplications = mutableListOf<Pair<Referral, LoanApplication>>()

                    referrals.forEach { referral ->
                        referralRepository.getReferralLoans(referral.userId).fold(
                            onSuccess = { loans ->
                                referralList.add(ReferralWithApplications(referral, loans))
                                loans.filter { application ->
                                    application.status == LoanApplicationStatus.SUBMITTED ||
                                            application.status == LoanApplicationStatus.UNDER_REVIEW ||
                                            application.status == LoanApplicationStatus.AGENT_REVIEW
                                }.forEach { application ->
                                    pendingApplications.add(Pair(referral, application))
                                }
                            },
                            onFailure = { }
                        )
                    }

                    _uiState.update {
                        it.copy(
                            isRefreshing = false,
                            referrals = referralList,
                            pendingApplications = pendingApplications,
                            pendingCount = pendingApplications.size,
                            errorMessage = null
                        )
                    }
                },
                onFailure = { exception ->
                    handleError(exception, false)
                }
            )
        }
    }

    /**
     * A message containing "session" or "login again", in any case, such as "Session expired",
     * marks the session expired without setting errorMessage. Any other message is shown as the
     * error. A null message becomes "An error occurred", which matches neither phrase and is
     * therefore shown.
     */
    private fun handleError(exception: Throwable, isLoading: Boolean) {
        val errorMsg = exception.message ?: "An error occurred"
        if (errorMsg.contains("session", ignoreCase = true) ||
            errorMsg.contains("login again", ignoreCase = true)) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    sessionExpired = true
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    isLoading = if (isLoading) false else it.isLoading,
                    isRefreshing = false,
                    errorMessage = errorMsg
                )
            }
        }
    }

    fun clearError() {
        // Call after the screen has shown the error, so the same message is not shown again.
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun onSessionExpiredHandled() {
        // Resets the flag after the screen has reacted, so the expiry is not handled a second
        // time.
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
