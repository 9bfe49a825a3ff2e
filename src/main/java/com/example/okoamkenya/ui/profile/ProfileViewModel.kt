/*
 * Holds the profile screen's state in one StateFlow and fills it from the auth repository.
 * Creating the view model first checks that the user is authenticated and that a current user
 * exists. Only when both hold does it fetch the profile; otherwise it flags the session as
 * expired. A successful fetch stores the user and a completion percentage. A failed fetch stores a
 * message and sets sessionExpired only for AuthException.SessionExpired. Once set, sessionExpired
 * stays true until onSessionExpiredHandled runs or a later failed load overwrites it.
 */
package com.example.okoamkenya.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.model.auth.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every change goes through update with copy, so each step replaces only the fields it names
     * and keeps the rest.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * Runs at construction, so collectors of uiState see the screen being filled without any
     * explicit call.
     */
    init {
        checkAuthentication()
    }

    private fun checkAuthentication() {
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
                    // Leaves the coroutine without loading the profile, so user stays as it was.
                    return@launch
                }

                // Check if we have user data
                val currentUser = authRepository.getCurrentUser()
                if (currentUser == null) {
                    _uiState.update {
                        it.copy(
                            sessionExpired = true,
                            isLoading = false
                        )
                    }
                    return@launch
                }

                // User exists, load profile
                loadProfile()
            } catch (e: Exception) {
                // Any failure is treated as an expired session
                _uiState.update {
                    // Only failures from isAuthenticated and getCurrentUser land here. loadProfile
                    // starts its own coroutine, and its fetch reports failure through the Result
                    // handlers instead.
                    it.copy(
                        sessionExpired = true,
                        isLoading = false
                    )
                }
            }
        }
    }

    fun loadProfile() {
        viewModelScope.launch {
            // The old error is cleared before the fetch, so a stale message is not shown beside
            // the loading indicator.
            _uiState.update { it.copy(isLoading = true, error = null) }

            authRepository.getProfile()
                .onSuccess { user ->
                    _uiState.update {
                        it.copy(
                            user = user,
                            isLoading = false,
                            error = null,
                            profileCompletionPercentage = calculateProfileCompletion(user)
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.update {
                        // Falls back to a fixed message when the exception has none. Any failure
                        // other than SessionExpired writes false here, which clears an earlier
                        // expiry flag.
                        it.copy(
                            isLoading = false,
                            error = exception.message ?: "Failed to load profile",
                            sessionExpired = exception is AuthException.SessionExpired
                        )
                    }
                }
        }
    }

    /**
     * Repeats the full authentication and current-user check before loading, rather than calling
     * loadProfile directly.
     */
    fun refreshProfile() {
        checkAuthentication()
    }

    /**
     * The screen calls this after reacting to sessionExpired, so the same flag is not handled
     * again on the next collection.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }

    /**
     * Each of the twenty entries is true when its field is filled; strings must also be non-blank,
     * while the other fields only need to be non-null.
     */
    private fun calculateProfileCompletion(user: User): Int {
        val fields = listOf(
            user.firstName.isNotBlank(),
            user.lastName.isNotBlank(),
            user.email.isNotBlank(),
            !user.phoneNumber.isNullOrBlank(),
            user.nationalId != null,
            user.dateOfBirth != null,
            user.gender != null,
            user.address != null,
            user.city != null,
            user.county != null,
            user.monthlyIncome != null,
            user.employmentStatus != null,
            user.employer != null,
            user.occupation != null,
            user.nextOfKinName != null,
            user.nextOfKinPhone != null,
            user.nextOfKinRelationship != null,
            user.bankName != null,
            user.accountNumber != null,
            user.accountName != null
        )

        val completedFields = fields.count { it }
        // Multiplying before dividing keeps integer precision, and the result truncates to 0..100
        // in steps of 5; for example, 13 of 20 filled gives 1300 / 20 = 65.
        return (completedFields * 100) / fields.size
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

}
