/*
 * Runs an admin screen that makes agents, either by creating a new account through
 * ReferralRepository or by promoting an existing user found through AuthRepository search.
 * Session, loading, error and success data live in uiState, while search results live in the
 * separate userSearchState. The auth check runs at construction. createAgent and
 * promoteUserToAgent follow the same path: set isLoading and clear error, call the repository,
 * then fold the Result into success fields or an error message. Flags stay set until the screen
 * calls clearError, onSuccessHandled or onSessionExpiredHandled.
 */
package com.example.okoamkenya.ui.admin.agents

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.model.referrals.CreateAgentRequest
import com.example.okoamkenya.network.PromoteToAgentRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminCreateAgentViewModel(
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * createAgent, promoteUserToAgent and checkAuthentication all write this flow with update,
     * which copies the latest state, so fields one of them does not touch are kept.
     */
    private val _uiState = MutableStateFlow(AdminCreateAgentUiState())
    val uiState: StateFlow<AdminCreateAgentUiState> = _uiState.asStateFlow()

    /**
     * Kept apart from uiState so that searching never clears the form's loading, error or success
     * fields.
     */
    private val _userSearchState = MutableStateFlow(UserSearchState())
    val userSearchState: StateFlow<UserSearchState> = _userSearchState.asStateFlow()

    init {
        checkAuthentication()
    }

    /**
     * Marks the session expired in three cases: isAuthenticated is false, getCurrentUser returns
     * null, or either call throws. The authenticated path sets userName but leaves isLoading as it
     * was.
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                val isAuthenticated = authRepository.isAuthenticated()
                if (!isAuthenticated) {
                    _uiState.update { it.copy(sessionExpired = true, isLoading = false) }
                } else {
                    val user = authRepository.getCurrentUser()
                    if (user != null) {
                        // A user with a null firstName is shown as "User".
                        _uiState.update { it.copy(userName = user.firstName ?: "User", sessionExpired = false) }
                    } else {
                        _uiState.update { it.copy(sessionExpired = true, isLoading = false) }
                    }
                }
            } catch (e: Exception) {
                Log.e("AdminCreateAgentViewModel", "Auth check failed", e)
                _uiState.update { it.copy(sessionExpired = true, isLoading = false) }
            }
        }
    }

    /**
     * A query shorter than two characters resets the search state to its defaults without a
     * repository call. For example, "a" clears any earlier results, while "ab" starts a search.
     */
    fun searchUsers(query: String) {
        if (query.length < 2) {
            _userSearchState.value = UserSearchState()
            return
        }

        viewModelScope.launch {
            // The error is cleared but the old results stay in place until the new search
            // finishes.
            _userSearchState.update { it.copy(isSearching = true, error = null) }

            // On success, users who are already agents are dropped, so every result has isAgent
            // false. A null phoneNumber becomes an empty string. On failure, results are left
            // unchanged.
            authRepository.searchUsers(query).fold(
                onSuccess = { users ->
                    // Only users who are not yet agents can be promoted
                    val nonAgentUsers = users.filter { !it.isAgent }
                    _userSearchState.update {
                        it.copy(
                            isSearching = false,
                            results = nonAgentUsers.map { user ->
                                UserSearchResult(
                                    id = user.id,
                                    fullName = user.fullName,
                                    email = user.email,
                                    phoneNumber = user.phoneNumber ?: "",
                                    isAgent = user.isAgent,
                                    isAdmin = user.isAdmin
                                )
                            },
                            error = null
                        )
                    }
                },
                onFailure = { error ->
                    Log.e("UserSearch", "Search failed", error)
                    _userSearchState.update {
                        // The error message falls back to a fixed text when the exception has no
                        // message.
                        it.copy(isSearching = false, error = error.message ?: "Failed to search users")
                    }
                }
            )
        }
    }

    /**
     * Passes the inputs to CreateAgentRequest as given, with no checks here. Only commissionRate
     * (2.5 by default) and the three optional location and business fields can be left out.
     */
    fun createAgent(
        firstName: String,
        lastName: String,
        email: String,
        phoneNumber: String,
        password: String,
        commissionRate: Double = 2.5,
        businessName: String? = null,
        county: String? = null,
        town: String? = null
    ) {
        viewModelScope.launch {
            // isLoading is set before the request and cleared in both fold branches, so the screen
            // can show progress for the whole call.
            _uiState.update { it.copy(isLoading = true, error = null) }

            val request = CreateAgentRequest(
                firstName = firstName,
                lastName = lastName,
                email = email,
                phoneNumber = phoneNumber,
                password = password,
                commissionRate = commissionRate,
                county = county,
                town = town,
                businessName = businessName
            )

            // On success, isSuccess stays true until onSuccessHandled, and the referral code is
            // stored both in the message and in its own field.
            referralRepository.createAgent(request).fold(
                onSuccess = { agent ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = null,
                            isSuccess = true,
                            successMessage = "Agent created successfully! Referral code: ${agent.referralCode}",
                            referralCode = agent.referralCode
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = error.message ?: "Failed to create agent"
                        )
                    }
                }
            )
        }
    }

    /**
     * Promotes the user with the given userId instead of creating an account.
     * minimumRepaymentPercentage defaults to 70.0 and commissionRate to 2.5.
     */
    fun promoteUserToAgent(
        userId: String,
        commissionRate: Double = 2.5,
        minimumRepaymentPercentage: Double = 70.0,
        businessName: String? = null,
        county: String? = null,
        town: String? = null
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            val request = PromoteToAgentRequest(
                commissionRate = commissionRate,
                minimumRepaymentPercentage = minimumRepaymentPercentage,
                businessName = businessName,
                county = county,
                town = town
            )

            referralRepository.promoteUserToAgent(userId, request).fold(
                onSuccess = { agentProfile ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = null,
                            isSuccess = true,
                            successMessage = "User promoted to agent! Referral code: ${agentProfile.referralCode}",
                            referralCode = agentProfile.referralCode
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = error.message ?: "Failed to promote user"
                        )
                    }
                }
            )
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Only isSuccess is reset. successMessage and referralCode keep their last values.
     */
    fun onSuccessHandled() {
        _uiState.update { it.copy(isSuccess = false) }
    }

    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
