/*
 * Drives an admin screen that lists loan applications, keeping everything the screen shows in one
 * StateFlow of AdminApplicationsUiState. A load starts in init and again on refresh, retry and
 * filter changes, which cancel the previous job first. Search changes re-filter the list already
 * held, with no network call. Each load checks authentication, then fetches applications and stats
 * in parallel. A stats failure is ignored; an applications failure becomes a full-screen error
 * when nothing is shown yet, or a snackbar message when older data remains.
 */
package com.example.okoamkenya.ui.admin.applications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.LoanApplication

class AdminApplicationsViewModel(
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminApplicationsUiState())
    val uiState: StateFlow<AdminApplicationsUiState> = _uiState.asStateFlow()

    /**
     * Holds the most recent load, so callers can cancel it before starting another and
     * checkAuthentication can skip work while it runs.
     */
    private var activeJob: Job? = null

    init {
        startLoad(isRefresh = false)
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun checkAuthentication() {
        // A running load does its own authentication check, so nothing more is needed here.
        if (activeJob?.isActive == true) return
        // With data on screen, only the session is rechecked instead of reloading; if
        // isAuthenticated throws, runCatching yields null and the session is left as is.
        if (_uiState.value.applications.isNotEmpty()) {
            viewModelScope.launch {
                // Only a successful "not authenticated" answer expires the session
                val isAuth = runCatching { authRepository.isAuthenticated() }.getOrNull()
                if (isAuth == false) markSessionExpired()
            }
            return
        }
        startLoad(isRefresh = false)
    }

    fun refresh() {
        activeJob?.cancel()
        startLoad(isRefresh = true)
    }

    fun retryLoad() {
        // Clears the full-screen error at once, before the new load posts its own state.
        _uiState.update { it.copy(error = null) }
        activeJob?.cancel()
        startLoad(isRefresh = false)
    }

    fun onFilterSelected(filter: ApplicationFilter) {
        // The filter is stored before loading because startLoad reads selectedFilter from state
        // for the status argument.
        _uiState.update { it.copy(selectedFilter = filter) }
        activeJob?.cancel()
        startLoad(isRefresh = false)
    }

    fun onSearchQueryChange(query: String) {
        // Filters the applications already loaded against the new query; the server is not asked
        // again.
        _uiState.update { state ->
            state.copy(
                searchQuery = query,
                filteredApplications = applyFilters(state.applications, state.selectedFilter, query)
            )
        }
    }

    fun onSessionExpiredHandled() = _uiState.update { it.copy(sessionExpired = false) }
    fun clearSnackbar()           = _uiState.update { it.copy(errorMessage = null) }
    fun clearError()              = _uiState.update { it.copy(error = null) }

    // ── Data load ─────────────────────────────────────────────────────────────

    private fun startLoad(isRefresh: Boolean) {
        activeJob = viewModelScope.launch {
            try {
                // The full-screen spinner is shown only on a first load that is not a refresh;
                // with data present and isRefresh false, both flags are false and the old list
                // stays visible.
                val hadData = _uiState.value.applications.isNotEmpty()
                _uiState.update {
                    it.copy(
                        isLoading   = !hadData && !isRefresh,
                        isRefreshing = isRefresh,
                        error       = null
                    )
                }

                if (!authRepository.isAuthenticated()) {
                    markSessionExpired()
                    return@launch
                }
                // A missing user is treated the same as an unauthenticated session.
                val user = authRepository.getCurrentUser() ?: run {
                    markSessionExpired()
                    return@launch
                }

                _uiState.update {
                    it.copy(
                        sessionExpired = false,
                        firstName      = user.firstName ?: "Admin"
                    )
                }

                // If fetching applications throws, coroutineScope cancels the stats call and the
                // exception reaches the outer catch.
                coroutineScope {
                    // Step 1: fire both in parallel
                    val applicationsDeferred = async {
                        loanRepository.getAllApplications(
                            status = _uiState.value.selectedFilter.status
                        )
                    }
                    // runCatching keeps a thrown stats error from cancelling the scope; a failed
                    // stats Result is simply not applied.
                    val statsDeferred = async {
                        runCatching { loanRepository.getApplicationStats() }
                    }

                    val applicationsResult = applicationsDeferred.await()

                    // Step 2: apply stats (non-fatal)
                    statsDeferred.await().getOrNull()?.onSuccess { stats ->
                        _uiState.update { it.copy(stats = stats) }
                    }

                    // Step 3: apply applications
                    applicationsResult
                        .onSuccess { apps ->
                            val selectedFilter = _uiState.value.selectedFilter
                            val searchQuery = _uiState.value.searchQuery
                            // AGENT_APPROVED is also filtered here by the status enum name; other
                            // filters rely on the status passed to the repository.
                            val all = if (selectedFilter == ApplicationFilter.AGENT_APPROVED) {
                                apps.filter { it.status.name == "AGENT_APPROVED" }
                            } else {
                                apps
                            }
                            _uiState.update {
                                it.copy(
                                    isLoading    = false,
                                    isRefreshing = false,
                                    applications = all,
                                    filteredApplications = applyFilters(
                                        all, selectedFilter, searchQuery
                                    ),
                                    error        = null
                                )
                            }
                        }
                        .onFailure { e ->
                            if (e is CancellationException) throw e
                            // With 20 applications already shown, a failure sets errorMessage to
                            // "Could not refresh: " plus the cause and leaves error null; with
                            // none shown, it sets a classified error instead.
                            _uiState.update {
                                it.copy(
                                    isLoading    = false,
                                    isRefreshing = false,
                                    error        = if (it.applications.isEmpty()) classifyError(e) else null,
                                    errorMessage = if (it.applications.isNotEmpty())
                                        "Could not refresh: ${e.message}"
                                    else null
                                )
                            }
                        }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load ends instead of being reported as an error.
                throw e
            } catch (e: Exception) {
                // Reached by exceptions thrown outside the Result handling, such as from the auth
                // calls; these always set a full-screen error, even when data is shown.
                _uiState.update {
                    it.copy(isLoading = false, isRefreshing = false, error = classifyError(e))
                }
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Applies the selected [filter] then the [query] string.
     */
    private fun applyFilters(
        apps: List<LoanApplication>,
        filter: ApplicationFilter,
        query: String
    ): List<LoanApplication> {
        val filtered = if (filter == ApplicationFilter.AGENT_APPROVED) {
            apps.filter { it.status.name == "AGENT_APPROVED" }
        } else {
            apps
        }

        // A blank query returns the filter result unchanged.
        if (query.isBlank()) return filtered
        val q = query.lowercase()

        // Case-insensitive substring match; for example "Jane" becomes "jane" and matches a
        // fullName of "Jane Doe". The phone number is not lowercased, and the amount is matched
        // through its toString text.
        return filtered.filter { app ->
            app.applicationNumber.lowercase().contains(q) ||
                    app.purpose.lowercase().contains(q)              ||
                    app.loanProduct?.name?.lowercase()?.contains(q) == true ||
                    app.requestedAmount.toString().contains(q)       ||
                    app.user?.fullName?.lowercase()?.contains(q) == true ||
                    app.user?.phoneNumber?.contains(q) == true
        }
    }

    private fun markSessionExpired() {
        _uiState.update {
            it.copy(isLoading = false, isRefreshing = false, sessionExpired = true)
        }
    }

    /**
     * Detected only from the message text, so a message such as "HTTP 401" counts as a session
     * error.
     */
    private fun isSessionError(e: Throwable) =
        e.message?.contains("401") == true ||
                e.message?.contains("unauthorized", ignoreCase = true) == true ||
                e.message?.contains("session expired", ignoreCase = true) == true

    /**
     * Network exception types are checked first, then session text; otherwise the message is used,
     * or a fixed fallback text when it is null or blank.
     */
    private fun classifyError(e: Throwable) = when {
        e is UnknownHostException || e is SocketTimeoutException -> AdminListError.Offline
        isSessionError(e) -> AdminListError.SessionExpired
        else -> AdminListError.Generic(
            e.message?.takeIf { it.isNotBlank() } ?: "Could not load applications."
        )
    }
}
