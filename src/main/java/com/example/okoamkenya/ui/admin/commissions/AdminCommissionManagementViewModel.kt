/*
 * Drives an admin screen that lists unpaid referral commissions. It checks the session on
 * creation, loads unpaid commissions from the repository, filters them locally by a search query,
 * and records a payment through a dialog. All screen state lives in one immutable UI state object
 * inside a MutableStateFlow, and every change goes through update with copy, so observers always
 * receive whole snapshots. Loading, refreshing and paying each run in viewModelScope, and a
 * successful payment reloads the list with the saved agent filter.
 */
package com.example.okoamkenya.ui.admin.commissions

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.model.referrals.Commission
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminCommissionManagementViewModel(
    private val referralRepository: ReferralRepository,
    private val authRepository: AuthRepository
        ) : ViewModel() {

    /**
     * Nothing in this class sets isLoading to true, so the first load in checkAuthentication
     * happens only if this default state starts with isLoading set.
     */
    private val _uiState = MutableStateFlow(AdminCommissionManagementUiState())
    val uiState: StateFlow<AdminCommissionManagementUiState> = _uiState.asStateFlow()

    init {
        checkAuthentication()
    }

    /**
     * Both a false authentication result and a null user end with isLoading false and
     * isSessionExpired true, which stops the spinner and flags the session for the UI.
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                val isAuthenticated = authRepository.isAuthenticated()
                if (!isAuthenticated) {
                    _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
                    return@launch
                }

                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
                    return@launch
                }

                // A null firstName falls back to "User", and resetting isSessionExpired clears an
                // expiry flag left by an earlier check.
                _uiState.update {
                    it.copy(
                        userName = user.firstName ?: "User",
                        isSessionExpired = false
                    )
                }

                // Load commissions after authentication
                if (_uiState.value.isLoading) {
                    // This launches its own coroutine, so the check returns without waiting for
                    // the load; no agent id is passed, so the load is not narrowed to one agent.
                    loadUnpaidCommissions()
                }

            } catch (e: Exception) {
                // Any exception from either repository call is treated as an expired session
                // rather than shown as an error message.
                Log.e("DashboardViewModel", "Auth check failed", e)
                _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
            }
        }
    }

    // ==================== LOAD COMMISSIONS ====================
    fun loadUnpaidCommissions(agentId: String? = null) {
        viewModelScope.launch {
            // Only the old error is cleared here; isLoading keeps whatever value it had.
            _uiState.update { it.copy(errorMessage = null) }

            referralRepository.getUnpaidCommissions(agentId)
                .onSuccess { data ->
                    _uiState.update { state ->
                        val filtered = filterCommissions(data.commissions, state.searchQuery)
                        // unpaidCommissions holds the full list and filteredCommissions is rebuilt
                        // with the current query, so text typed during the load still applies; the
                        // agent id is saved for refresh and post-payment reloads.
                        state.copy(
                            isLoading = false,
                            unpaidCommissions = data.commissions,
                            filteredCommissions = filtered,
                            totalAmount = data.totalAmount,
                            selectedAgentFilter = agentId,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    handleError(error, isLoading = true)
                }
        }
    }

    /**
     * Uses isRefreshing instead of isLoading and reuses the saved agent filter without changing
     * it.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }

            val agentId = _uiState.value.selectedAgentFilter
            referralRepository.getUnpaidCommissions(agentId)
                .onSuccess { data ->
                    _uiState.update { state ->
                        val filtered = filterCommissions(data.commissions, state.searchQuery)
                        state.copy(
                            isRefreshing = false,
                            unpaidCommissions = data.commissions,
                            filteredCommissions = filtered,
                            totalAmount = data.totalAmount,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    handleError(error, isLoading = false)
                }
        }
    }

    // ==================== SEARCH ====================
    fun onSearchQueryChange(query: String) {
        // Filters in memory without a repository call; setting the query to a blank string
        // restores the full list.
        _uiState.update { state ->
            val filtered = filterCommissions(state.unpaidCommissions, query)
            state.copy(
                searchQuery = query,
                filteredCommissions = filtered
            )
        }
    }

    /**
     * For example, the query "Jo" becomes "jo" and matches the full name "John Doe". Phone numbers
     * are matched against the raw query. A null user, loan or field fails its test instead of
     * throwing.
     */
    private fun filterCommissions(commissions: List<Commission>, query: String): List<Commission> {
        if (query.isBlank()) return commissions

        val searchLower = query.lowercase()
        return commissions.filter { commission ->
            commission.user?.fullName?.lowercase()?.contains(searchLower) == true ||
                    commission.user?.phoneNumber?.contains(query) == true ||
                    commission.loan?.loanNumber?.lowercase()?.contains(searchLower) == true ||
                    commission.id.lowercase().contains(searchLower)
        }
    }

    // ==================== PAYMENT DIALOG ====================
    fun showPaymentDialog(commission: Commission) {
        // Opening the dialog replaces any dialog already open and preselects "M-PESA" as the
        // method.
        _uiState.update {
            it.copy(
                paymentDialog = PaymentDialogState(
                    commission = commission,
                    paymentMethod = "M-PESA"
                )
            )
        }
    }

    fun hidePaymentDialog() {
        _uiState.update { it.copy(paymentDialog = null) }
    }

    /**
     * If no dialog is open, the safe call leaves paymentDialog null, so the edit is dropped.
     */
    fun onPaymentReferenceChange(reference: String) {
        _uiState.update { state ->
            state.copy(
                paymentDialog = state.paymentDialog?.copy(paymentReference = reference)
            )
        }
    }

    fun onPaymentMethodChange(method: String) {
        _uiState.update { state ->
            state.copy(
                paymentDialog = state.paymentDialog?.copy(paymentMethod = method)
            )
        }
    }

    // ==================== PAY COMMISSION ====================
    fun processPayment() {
        // The snapshot is read synchronously, and the method does nothing when no dialog or no
        // commission is set.
        val currentState = _uiState.value
        val dialog = currentState.paymentDialog ?: return
        val commission = dialog.commission ?: return

        // A blank reference such as "   " sets an error, leaves the dialog open and skips the
        // repository call.
        if (dialog.paymentReference.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Payment reference is required") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    paymentDialog = it.paymentDialog?.copy(isProcessing = true),
                    errorMessage = null
                )
            }

            // The call sends the dialog values captured before launch. On failure, the dialog
            // stays open with isProcessing reset and the error text shown.
            referralRepository.payCommission(
                commissionId = commission.id,
                paymentReference = dialog.paymentReference,
                paymentMethod = dialog.paymentMethod
            )
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            paymentDialog = null,
                            errorMessage = null,
                            isPaymentSuccess = true
                        )
                    }
                    // Reloading with the saved filter fetches the list and the total again after
                    // the dialog closes.
                    loadUnpaidCommissions(_uiState.value.selectedAgentFilter)
                }
                .onFailure { error ->
                    _uiState.update { state ->
                        state.copy(
                            paymentDialog = state.paymentDialog?.copy(isProcessing = false),
                            errorMessage = error.message ?: "Failed to process payment"
                        )
                    }
                }
        }
    }

    // ==================== HELPER METHODS ====================
    private fun handleError(error: Throwable, isLoading: Boolean) {
        // A null message falls back to a generic text.
        val errorMessage = error.message ?: "An error occurred"

        // The match ignores case, so "Session expired" sets the expiry flag and shows no error
        // message.
        if (errorMessage.contains("session", ignoreCase = true) ||
            errorMessage.contains("login again", ignoreCase = true)) {
            _uiState.update {
                it.copy(isLoading = false, isRefreshing = false, isSessionExpired = true)
            }
        } else {
            // When isLoading is true, the loading flag is forced off; when it is false, the
            // current flag is kept. isRefreshing is always cleared.
            _uiState.update { state ->
                state.copy(
                    isLoading = if (isLoading) false else state.isLoading,
                    isRefreshing = false,
                    errorMessage = errorMessage
                )
            }
        }
    }

    /**
     * This and the two handlers below reset one-shot flags after the UI has acted on them.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(isSessionExpired = false) }
    }

    fun onPaymentSuccessHandled() {
        _uiState.update { it.copy(isPaymentSuccess = false) }
    }
}
