/*
 * Loads the signed-in user's loans and exposes them to the screen as one MyLoansUiState flow.
 * startLoad is the single load path: it checks the session, reads the current user, then fetches
 * loans, updating state at each step. activeJob tracks the one load in flight. checkAuthentication
 * and loadLoans do nothing while it is active, while refresh and retryLoad cancel it before
 * starting over. Failures become Offline, SessionExpired or Generic errors, and a lost session
 * clears the shown loans.
 */
package com.example.okoamkenya.ui.loans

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

class MyLoansViewModel(
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(MyLoansUiState())
    val uiState: StateFlow<MyLoansUiState> = _uiState.asStateFlow()
    /**
     * Holds the most recently launched load; only its isActive flag is consulted, so a finished
     * job counts as idle.
     */
    private var activeJob: Job? = null

    init { startLoad(isRefresh = false) }

    fun checkAuthentication() {
        // When loans are already shown, the session is checked in the background without
        // reloading; a failure triggers expiry only if its message looks like a session error.
        if (activeJob?.isActive == true) return
        if (_uiState.value.loans.isNotEmpty()) {
            viewModelScope.launch { runCatching { authRepository.isAuthenticated() }.onSuccess { if (!it) markSessionExpired() }.onFailure { if (it.isSessionError()) markSessionExpired() } }
            return
        }
        startLoad(isRefresh = false)
    }
    /**
     * Cancelling first keeps an older load from writing state after the refresh.
     */
    fun refresh() { activeJob?.cancel(); startLoad(isRefresh = true) }
    fun retryLoad() { _uiState.update { s -> s.copy(error = null) }; activeJob?.cancel(); startLoad(isRefresh = false) }
    fun onSessionExpiredHandled() { _uiState.update { it.copy(sessionExpired = false) } }
    fun clearSnackbar() { _uiState.update { it.copy(snackbar = null) } }
    fun clearError() { _uiState.update { it.copy(error = null, snackbar = null) } }

    fun loadLoans() { if (activeJob?.isActive != true) startLoad(isRefresh = false) }

    private fun startLoad(isRefresh: Boolean) {
        activeJob = viewModelScope.launch {
            // A first load with no loans shows the full loader; a refresh shows only the refresh
            // indicator; a retry with loans already shown shows neither.
            val showFullLoader = _uiState.value.loans.isEmpty() && !isRefresh
            _uiState.update { s -> s.copy(isLoading = showFullLoader, isRefreshing = isRefresh, error = null) }
            try {
                // Returning here ends the coroutine, so no loan fetch happens after a lost
                // session.
                if (!authRepository.isAuthenticated()) { markSessionExpired(); return@launch }
                val user = authRepository.getCurrentUser()
                if (user == null) { markSessionExpired(); return@launch }
                _uiState.update { s -> s.copy(sessionExpired = false, userName = user.firstName ?: "User") }

                // A failed result keeps already shown loans and reports through the snackbar;
                // with nothing shown yet it becomes a full-screen error.
                loanRepository.getMyLoans().fold(
                    onSuccess = { loans ->
                        _uiState.update { s ->
                            s.copy(isLoading = false, isRefreshing = false, loans = loans, error = null)
                        }
                    },
                    onFailure = { e ->
                        if (e is CancellationException) throw e
                        _uiState.update { s ->
                            s.copy(
                                isLoading = false, isRefreshing = false,
                                error = if (s.loans.isEmpty()) classifyError(e) else null,
                                snackbar = if (s.loans.isNotEmpty()) "Could not refresh: ${e.message}" else null
                            )
                        }
                    }
                )
            } catch (e: CancellationException) {
                // Rethrown so a load cancelled by refresh or retry is not reported as an error.
                throw e
            } catch (e: Exception) {
                // Exceptions thrown by the auth calls land here and always set a full-screen
                // error, even when loans are shown.
                _uiState.update { s ->
                    s.copy(isLoading = false, isRefreshing = false, error = classifyError(e))
                }
            }
        }
    }

    /**
     * Emptying loans hides stale data and makes the next checkAuthentication run a full load.
     */
    private fun markSessionExpired() {
        _uiState.update { s ->
            s.copy(isLoading = false, isRefreshing = false, loans = emptyList(), sessionExpired = true)
        }
    }

    /**
     * Matches on message text only, so a message such as "HTTP 401" counts.
     */
    private fun Throwable.isSessionError(): Boolean {
        val msg = message.orEmpty()
        return msg.contains("401") || msg.contains("unauthorized", ignoreCase = true) ||
            msg.contains("session expired", ignoreCase = true)
    }

    /**
     * This has a side effect: a session error also clears the loans. A blank or null message falls
     * back to the default text.
     */
    private fun classifyError(e: Throwable): MyLoansError = when {
        e is UnknownHostException || e is SocketTimeoutException -> MyLoansError.Offline
        e.isSessionError() -> { markSessionExpired(); MyLoansError.SessionExpired }
        else -> MyLoansError.Generic(e.message?.ifBlank { "Could not load your loans." } ?: "Could not load your loans.")
    }
}
