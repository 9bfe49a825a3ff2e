/*
 * Drives the admin loan product screen by holding one ManageLoanProductsUiState in a StateFlow and
 * replacing it through copy after each repository result. Construction starts a load right away.
 * checkAuthentication may later mark the session expired, or set the user name and reload if no
 * load has finished. Loads and refreshes both read the current showInactive flag and differ only
 * in which progress flag they clear. A successful delete triggers a full load. An error stays as a
 * message string until clearError, and the expired flag stays until onSessionExpiredHandled.
 */
package com.example.okoamkenya.ui.admin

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

class ManageLoanProductsViewModel(
    private val adminRepository: AdminLoanRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * The private mutable flow is the only place state changes, always through update with copy,
     * while observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(ManageLoanProductsUiState())
    val uiState: StateFlow<ManageLoanProductsUiState> = _uiState.asStateFlow()

    init {
        // This runs before any authentication check, so products are requested while the session
        // is still unknown.
        loadProducts()
    }

    /**
     * Check authentication status
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                val isAuth = authRepository.isAuthenticated()
                // When not authenticated, loading ends and the session is flagged as expired, and
                // no products are fetched.
                if (!isAuth) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            sessionExpired = true
                        )
                    }
                    return@launch
                }

                val user = authRepository.getCurrentUser()

                if (user != null) {
                    _uiState.update {
                        it.copy(
                            sessionExpired = false,
                            userName = user.firstName ?: "User"
                        )
                    }

                    // This fetches only while no load has completed yet. isLoading starts true and
                    // every loadProducts result sets it false, so once a result has arrived the
                    // reload is skipped.
                    if (_uiState.value.isLoading) {
                        loadProducts()
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            sessionExpired = true
                        )
                    }
                }
            } catch (e: Exception) {
                // An exception from either repository call is handled the same way as a missing
                // user, by ending loading and flagging expiry.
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

    /**
     * Load all loan products
     */
    fun loadProducts() {
        viewModelScope.launch {
            // This clears any stale error but leaves isLoading untouched, so a later reload does
            // not return the screen to its initial loading state.
            _uiState.update { it.copy(error = null) }

            // showInactive is read when the coroutine runs, so the fetch uses the value set by
            // toggleShowInactive just before.
            adminRepository.getAllLoanProducts(_uiState.value.showInactive)
                .fold(
                    onSuccess = { products ->
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                products = products,
                                error = null
                            )
                        }
                    },
                    onFailure = { error ->
                        _uiState.update {
                            // On failure the previous product list is kept and only the error
                            // message is set.
                            it.copy(
                                isLoading = false,
                                error = error.message ?: "Failed to load products"
                            )
                        }
                    }
                )
        }
    }

    /**
     * Refresh products
     */
    fun refresh() {
        viewModelScope.launch {
            // This uses isRefreshing instead of isLoading, so the current list stays in state
            // while the request runs.
            _uiState.update { it.copy(error = null, isRefreshing = true) }

            adminRepository.getAllLoanProducts(_uiState.value.showInactive)
                .fold(
                    onSuccess = { products ->
                        _uiState.update {
                            it.copy(
                                products = products,
                                error = null,
                                isRefreshing = false
                            )
                        }
                    },
                    onFailure = { error ->
                        _uiState.update {
                            it.copy(
                                error = error.message ?: "Failed to refresh",
                                isRefreshing = false
                            )
                        }
                    }
                )
        }
    }

    /**
     * Toggle showing inactive products
     */
    fun toggleShowInactive() {
        // The flag flips synchronously before loadProducts launches, so the new fetch sees it. For
        // example, false becomes true and inactive products are requested too.
        _uiState.update { it.copy(showInactive = !it.showInactive) }
        loadProducts()
    }

    /**
     * Delete a loan product
     */
    fun deleteProduct(productId: Int) {
        viewModelScope.launch {
            // The list is not edited locally; the deleted product disappears only when the
            // following loadProducts result arrives.
            adminRepository.deleteLoanProduct(productId)
                .fold(
                    onSuccess = {
                        // Refresh the list after deletion
                        loadProducts()
                    },
                    onFailure = { error ->
                        _uiState.update {
                            it.copy(
                                error = error.message ?: "Failed to delete product"
                            )
                        }
                    }
                )
        }
    }

    /**
     * Clear error
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Reset session expired flag
     */
    fun onSessionExpiredHandled() {
        // This must be called once expiry has been acted on, or the true flag stays in state and
        // is seen again by later collectors.
        _uiState.update { it.copy(sessionExpired = false) }
    }
}
