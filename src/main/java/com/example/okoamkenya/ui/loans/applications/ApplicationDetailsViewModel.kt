/*
 * ViewModel for one loan application's details screen, keeping every result in a single state flow
 * that the screen observes. Construction runs a session check and then loads the application. If
 * the status is APPROVED or DISBURSED, that same job also fetches the linked loan. Cancelling the
 * application and deleting a document both call their repository and then reload the details. Each
 * kind of background work has its own job field, so a new request can cancel the previous one or
 * be skipped while one is still running.
 */
package com.example.okoamkenya.ui.loans.applications

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.DocumentRepository
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus

import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import unnamed.DocumentRecord

/**
 * Manages [ApplicationDetailsUiState] for the application details screen.
 *
 * Loads the loan application from the backend, and if the application is approved
 * or disbursed, loads the loan separately. Key behaviours:
 *
 * - **First-load vs. background refresh:** On first entry `isLoading = true`.
 *   If data is already present (re-entry, retry, action callback) `isLoading`
 *   stays false so the existing content stays visible.
 * - **Document loading:** a new view or delete request cancels the previous one.
 * - **Loan detection:** If the application status is APPROVED or DISBURSED once fetched,
 *   a subsequent loan fetch is made to populate the loan section.
 */
class ApplicationDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository,
    private val documentRepository: DocumentRepository,
) : ViewModel() {

    /**
     * checkNotNull throws IllegalStateException when the navigation argument is absent, so the
     * ViewModel cannot be created without an id.
     */
    private val applicationId: String =
        checkNotNull(savedStateHandle["applicationId"])

    /**
     * Every change goes through update with copy, so concurrent coroutines each change only the
     * fields they own.
     */
    private val _uiState = MutableStateFlow(ApplicationDetailsUiState())
    val uiState: StateFlow<ApplicationDetailsUiState> = _uiState.asStateFlow()

    // ── Coroutine job tracking ──────────────────────────────────────────────

    private var authJob: Job? = null
    /**
     * Job references let a later call cancel the earlier one, or return early while it is still
     * active.
     */
    private var loadJob: Job? = null
    private var cancelJob: Job? = null
    private var docJob: Job? = null

    init {
        // Loading waits until the session check has passed, so no repository call is made for an
        // expired session.
        startAuthAndLoad()
    }

    /**
     * Re-checks the current session when details are already loaded;
     * otherwise restarts authentication and loading.
     */
    fun checkAuthentication() {
        // Returning while either job is active keeps repeated calls from starting duplicate
        // session checks or reloads.
        if (authJob?.isActive == true) return
        if (loadJob?.isActive == true) return

        // With details already shown, only the session is checked. A false result flags expiry,
        // and a failed check is ignored so the content stays on screen.
        if (_uiState.value.application != null) {
            authJob = viewModelScope.launch {
                runCatching { authRepository.isAuthenticated() }
                    .onSuccess { if (!it) markSessionExpired() }
            }
        } else {
            startAuthAndLoad()
        }
    }

    fun refresh() {
        // Skips the auth step, so only the details, and the loan if the status calls for it, are
        // fetched again.
        if (loadJob?.isActive == true) loadJob?.cancel()
        startLoad()
    }

    fun retryLoad() {
        // Clearing the error first removes the error screen before the new attempt starts.
        _uiState.update { it.copy(error = null) }
        loadJob?.cancel()
        startAuthAndLoad()
    }

    fun cancelApplication() {
        // Ignores repeat taps while a cancel request is still running.
        if (cancelJob?.isActive == true) return
        cancelJob = viewModelScope.launch {
            _uiState.update { it.copy(isCancelling = true) }
            try {
                loanRepository.cancelApplication(applicationId)
                    .onSuccess {
                        _uiState.update { it.copy(isCancelling = false) }
                        // Reloads so the screen shows the status the backend returns after
                        // cancelling.
                        startLoad() // refresh details
                    }
                    .onFailure { e ->
                        _uiState.update {
                            it.copy(
                                isCancelling = false,
                                snackbarMessage = e.message ?: "Failed to cancel application",
                            )
                        }
                    }
            } catch (e: CancellationException) {
                // Rethrows coroutine cancellation so a cancelled job ends rather than reporting a
                // failure.
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isCancelling = false,
                        snackbarMessage = e.message ?: "An error occurred",
                    )
                }
            }
        }
    }

    fun viewDocument(document: DocumentRecord) {
        // View and delete share docJob, so a new request of either kind cancels any pending one
        // and only the latest request updates the state.
        docJob?.cancel()
        docJob = viewModelScope.launch {
            _uiState.update { it.copy(isDocumentLoading = true) }
            // Extract S3 key from the file URL
            val key = extractS3Key(document.fileUrl)
            // A null key means the URL could not be turned into a storage key, so no repository
            // call is made.
            if (key == null) {
                _uiState.update {
                    it.copy(
                        isDocumentLoading = false,
                        snackbarMessage = "Invalid document URL",
                    )
                }
                return@launch
            }
            documentRepository.getDocumentUrl(key, applicationId)
                .onSuccess { url ->
                    _uiState.update {
                        it.copy(
                            isDocumentLoading = false,
                            selectedDocument = document,
                            documentUrl = url,
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            isDocumentLoading = false,
                            snackbarMessage = e.message ?: "Failed to load document",
                        )
                    }
                }
        }
    }

    fun dismissDocumentViewer() {
        // Clears both fields together so the viewer never holds a document without its URL.
        _uiState.update { it.copy(selectedDocument = null, documentUrl = null) }
    }

    fun deleteDocument(document: DocumentRecord) {
        docJob?.cancel()
        docJob = viewModelScope.launch {
            _uiState.update { it.copy(isDocumentLoading = true) }
            val key = extractS3Key(document.fileUrl)
            if (key == null) {
                _uiState.update {
                    it.copy(
                        isDocumentLoading = false,
                        snackbarMessage = "Invalid document URL",
                    )
                }
                return@launch
            }
            documentRepository.deleteDocument(key, applicationId)
                .onSuccess {
                    _uiState.update { it.copy(isDocumentLoading = false) }
                    // Reloads so the document list no longer shows the deleted record.
                    startLoad() // refresh details
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            isDocumentLoading = false,
                            snackbarMessage = e.message ?: "Failed to delete document",
                        )
                    }
                }
        }
    }

    /**
     * Stays null until loadLoan succeeds, which happens only for APPROVED or DISBURSED
     * applications.
     */
    fun getLoanIdForPayment(): String? = _uiState.value.loan?.id

    fun onSessionExpiredHandled() {
        // Resetting the flag makes the screen react to an expiry only once.
        _uiState.update { it.copy(sessionExpired = false) }
    }

    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    // ── Private helpers ─────────────────────────────────────────────────────

    private fun startAuthAndLoad() {
        authJob?.cancel()
        authJob = viewModelScope.launch {
            try {
                val isAuth = authRepository.isAuthenticated()
                if (!isAuth) {
                    markSessionExpired()
                    return@launch
                }
                val user = authRepository.getCurrentUser()
                if (user == null) {
                    markSessionExpired()
                    return@launch
                }
                _uiState.update {
                    // A missing first name falls back to "User".
                    it.copy(sessionExpired = false, firstName = user.firstName ?: "User")
                }
                startLoad()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any failure while checking the session is treated as an expired session.
                markSessionExpired()
            }
        }
    }

    private fun startLoad() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Computed before the update. On first entry the application is null, so isLoading
            // becomes true. On later reloads it is false, so existing content stays visible.
            val isFirstLoad = _uiState.value.application == null
            _uiState.update {
                it.copy(
                    isLoading = isFirstLoad,
                    error = null,
                )
            }

            try {
                loanRepository.getApplication(applicationId)
                    .onSuccess { app ->
                        _uiState.update {
                            it.copy(
                                application = app,
                                isLoading = false,
                                error = null,
                            )
                        }

                        // Conditionally load the associated loan
                        val status = app.status
                        // Loan loading is a suspend call inside loadJob, so a new reload also
                        // cancels a loan fetch that is still in progress.
                        if (status == LoanApplicationStatus.APPROVED ||
                            status == LoanApplicationStatus.DISBURSED
                        ) {
                            loadLoan()
                        }
                    }
                    .onFailure { e ->
                        if (e is CancellationException) throw e
                        // If details are already shown, a failed refresh sets no error and only
                        // shows a snackbar. Without details, the classified error fills the
                        // screen.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                error = if (it.application != null) null else classifyError(e),
                                snackbarMessage = if (it.application != null) {
                                    e.message ?: "Could not refresh"
                                } else null,
                            )
                        }
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception thrown rather than returned as a failure always sets the classified
                // error, even if details are already shown.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = classifyError(e),
                    )
                }
            }
        }
    }

    private suspend fun loadLoan() {
        // Only the loan section shows progress; the application fields stay as they are.
        _uiState.update { it.copy(isLoanLoading = true) }
        loanRepository.getLoanByApplicationId(applicationId)
            .onSuccess { loan ->
                _uiState.update {
                    it.copy(
                        loan = loan,
                        isLoanLoading = false,
                        loanMessage = null,
                    )
                }
            }
            .onFailure { e ->
                _uiState.update {
                    // On failure any earlier loan stays in state. The loan message may be null
                    // when the exception has no message.
                    it.copy(
                        isLoanLoading = false,
                        loanMessage = e.message,
                    )
                }
            }
    }

    private fun markSessionExpired() {
        // Clears isLoading so a first-load spinner does not remain under the expiry handling.
        _uiState.update { it.copy(isLoading = false, sessionExpired = true) }
    }

    /**
     * Checks run in order. Exception type comes first, then "401" or "unauthorized", then
     * "network". So "HTTP 401 network" maps to SessionExpired, "Network error" maps to Offline,
     * and a blank message maps to Generic with the default text.
     */
    private fun classifyError(e: Throwable): AppDetailError = when {
        e is UnknownHostException ||
            e is SocketTimeoutException -> AppDetailError.Offline
        else -> {
            val message = e.message.orEmpty()
            when {
                message.contains("401") ||
                    message.contains("unauthorized", ignoreCase = true) ->
                    AppDetailError.SessionExpired
                message.contains("network", ignoreCase = true) ->
                    AppDetailError.Offline
                else -> AppDetailError.Generic(
                    message.ifBlank { "Could not load application details." },
                )
            }
        }
    }

    private fun extractS3Key(url: String): String? {
        return try {
            // getPath returns the decoded path. For example, a path "/docs/a%20b.pdf" gives the
            // key "docs/a b.pdf".
            val path = URI(url).path
            path.substring(1) // remove leading slash to get the key
        } catch (e: Exception) {
            // A malformed URI, an empty path (where substring(1) throws) or an opaque URI with a
            // null path all end here, and the result is null.
            null
        }
    }
}
