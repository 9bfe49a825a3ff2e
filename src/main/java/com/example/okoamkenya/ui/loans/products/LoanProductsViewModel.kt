/*
 * Drives the loan products screen by holding one LoanProductsUiState in a StateFlow and changing
 * it only through copy updates. Construction starts a load at once. Each load checks
 * authentication, then reads the current user, then fetches the catalog, and the first two steps
 * can end it early by flagging an expired session. refresh and retryLoad cancel the tracked job
 * first, while checkAuthentication does nothing while that job runs.
 */
package com.example.okoamkenya.ui.loans.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoanProductsViewModel(
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoanProductsUiState())
    val uiState: StateFlow<LoanProductsUiState> = _uiState.asStateFlow()

    /**
     * Holds the most recently launched coroutine, so later calls can cancel it or skip work while
     * it is active.
     */
    private var activeJob: Job? = null

    init {
        startLoad(isRefresh = false)
    }

    /**
     * Re-checks authentication when products are already loaded.
     * Only triggers a full load if no products are present yet.
     */
    fun checkAuthentication() {
        // A running load or check already covers this request.
        if (activeJob?.isActive == true) return

        if (_uiState.value.loanProducts.isNotEmpty()) {
            // Only verify the session; a failing check is ignored
            activeJob = viewModelScope.launch {
                val isAuthResult = runCatching { authRepository.isAuthenticated() }
                // Only a successful false result expires the session; an exception or true leaves
                // the state unchanged.
                if (isAuthResult.isSuccess && isAuthResult.getOrNull() == false) {
                    markSessionExpired()
                }
            }
            return
        }

        // Fall back to loading the catalog only if state is empty
        startLoad(isRefresh = false)
    }

    fun refresh() {
        // Cancelling first stops an older load from writing results after this one.
        activeJob?.cancel()
        startLoad(isRefresh = true)
    }

    fun retryLoad() {
        activeJob?.cancel()
        // Clearing here hides the error screen before the new coroutine runs.
        _uiState.update { it.copy(screenError = null) }
        startLoad(isRefresh = false)
    }

    fun onSessionExpiredHandled() {
        // Resets the one-shot flag so the screen reacts to an expiry once.
        _uiState.update { it.copy(sessionExpired = false) }
    }

    private fun startLoad(isRefresh: Boolean) {
        activeJob = viewModelScope.launch {
            try {
                // A refresh over three products gives isInitialLoading false and isRefreshing
                // true, while a first load with no products gives true and false.
                _uiState.update {
                    it.copy(
                        isInitialLoading = !isRefresh && it.loanProducts.isEmpty(),
                        isRefreshing = isRefresh,
                        screenError = null
                    )
                }

                // Step 1: Verify authentication status
                val isAuth = authRepository.isAuthenticated()
                if (!isAuth) {
                    // markSessionExpired also clears both loading flags, so no spinner is left and
                    // loaded products stay in state.
                    markSessionExpired()
                    return@launch
                }

                // Step 2: Load the current user's details
                val user = authRepository.getCurrentUser()
                if (user == null) {
                    markSessionExpired()
                    return@launch
                }
                _uiState.update {
                    it.copy(sessionExpired = false, userName = user.firstName ?: "User")
                }

                // Step 3: Resolve loan products catalog list
                loanRepository.getLoanProducts().fold(
                    onSuccess = { products ->
                        _uiState.update {
                            it.copy(
                                isInitialLoading = false,
                                isRefreshing = false,
                                loanProducts = products,
                                screenError = null
                            )
                        }
                    },
                    onFailure = { error ->
                        if (error is CancellationException) throw error
                        // Keep already loaded products visible without an error screen
                        _uiState.update {
                            // With products already listed, a failed refresh only stops the
                            // spinner, and the error is set only when the list is empty.
                            it.copy(
                                isInitialLoading = false,
                                isRefreshing = false,
                                screenError = if (it.loanProducts.isEmpty()) classifyError(error) else null
                            )
                        }
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Exceptions from the auth calls land here and set the error even when products
                // are listed.
                _uiState.update {
                    it.copy(
                        isInitialLoading = false,
                        isRefreshing = false,
                        screenError = classifyError(e)
                    )
                }
            }
        }
    }

    private fun markSessionExpired() {
        _uiState.update {
            it.copy(isInitialLoading = false, isRefreshing = false, sessionExpired = true)
        }
    }

    /**
     * Checks run in order, type first, then 401 or unauthorized, then network or connect, so a
     * message holding both 401 and connect gives SessionExpired.
     */
    private fun classifyError(e: Throwable): LoanProductsError {
        when (e) {
            is UnknownHostException, is SocketTimeoutException -> {
                return LoanProductsError.Offline
            }
        }
        // A null message becomes empty, fails every text check and falls to the default text.
        val message = e.message ?: ""
        if (message.contains("401") || message.contains("unauthorized", ignoreCase = true)) {
            return LoanProductsError.SessionExpired
        }
        if (message.contains("network", ignoreCase = true) || message.contains("connect", ignoreCase = true)) {
            return LoanProductsError.Offline
        }
        return LoanProductsError.Generic(
            message = message.ifBlank { "Could not load loan products. Please try again." }
        )
    }
}
