/*
 * Keeps the state of the signed-in user's loan applications screen in one StateFlow, which every
 * method changes through copy. Creating the view model runs an authentication check. The check
 * either marks the session expired or stores the user's first name and starts the first load.
 * Loading and refreshing fetch the same repository list but set separate progress flags.
 */
package com.example.okoamkenya.ui.loans.applications

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MyApplicationsViewModel(
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Writes go through update, so each change is applied atomically to the latest state.
     */
    private val _uiState = MutableStateFlow(MyApplicationsUiState())
    val uiState: StateFlow<MyApplicationsUiState> = _uiState.asStateFlow()

    init {
        checkAuthentication()
    }

    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                // An unauthenticated repository and a missing user end the same way: loading
                // stops, sessionExpired is raised and no fetch starts.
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

                // A null firstName falls back to "User", and sessionExpired is cleared in case an
                // earlier check had set it.
                _uiState.update {
                    it.copy(
                        sessionExpired = false,
                        firstName = user.firstName ?: "User"
                    )
                }
                // Only trigger the initial load if nothing has been loaded yet
                if (_uiState.value.isLoading) {
                    loadApplications()
                }
            } catch (e: Exception) {
                // An exception from either repository call counts as an expired session, not as a
                // load error.
                Log.e("DashboardViewModel", "Auth check failed", e)
                _uiState.update {
                    it.copy(isLoading = false, sessionExpired = true)
                }
            }
        }
    }

    /**
     * Resets the flag once observers have acted on it, so the same expiry is not reported again.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }

    fun loadApplications() {
        viewModelScope.launch {
            // Clearing error before the fetch keeps an earlier failure message from showing during
            // the new load.
            _uiState.update { it.copy(isLoading = true, error = null) }

            val result = loanRepository.getMyApplications()
            result.fold(
                onSuccess = { applications ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            applications = applications,
                            error = null
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        // On failure the applications field is left as it was, so a list from an
                        // earlier success stays in state.
                        it.copy(
                            isLoading = false,
                            error = error.message ?: "Failed to load applications"
                        )
                    }
                }
            )
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // A refresh sets isRefreshing, not isLoading, so it never sets the flag that
            // checkAuthentication tests.
            _uiState.update { it.copy(isRefreshing = true, error = null) }

            val result = loanRepository.getMyApplications()
            result.fold(
                onSuccess = { applications ->
                    _uiState.update {
                        it.copy(
                            isRefreshing = false,
                            applications = applications,
                            error = null
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isRefreshing = false,
                            error = error.message ?: "Failed to refresh"
                        )
                    }
                }
            )
        }
    }

    /**
     * Only the error is reset; the applications and both progress flags keep their values.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
