/*
 * Drives an admin detail screen for one loan application, identified by the applicationId
 * navigation argument. Creating the ViewModel checks the session, then loads the application, the
 * applicant's documents, review readiness and, for approved or disbursed loans, the disbursement
 * status. Screen state is published through uiState, and the review form is published separately
 * through reviewFormData. Each admin action calls the loan repository, updates the dialog flags
 * and then reloads through startLoad, so the screen shows the server's current record. Jobs for
 * auth, loading, documents and polling are kept in fields so that repeated calls can be cancelled
 * or skipped instead of running in parallel.
 */
package com.example.okoamkenya.ui.admin.applications

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.DocumentRepository
import com.example.okoamkenya.data.UserDocumentRepository
import com.example.okoamkenya.model.disbursement.DisbursementStatusResponse
import com.example.okoamkenya.model.disbursement.ReapprovalFormData
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * Needs a SavedStateHandle that holds applicationId, plus the four repositories it calls; every
 * coroutine runs in viewModelScope, so all of them end when the ViewModel is cleared.
 */
class AdminApplicationDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository,
    private val documentRepository: DocumentRepository,
    private val userDocumentRepository: UserDocumentRepository
) : ViewModel() {

    /**
     * checkNotNull throws IllegalStateException when the argument is absent, so construction fails
     * rather than loading with no id.
     */
    private val applicationId: String = checkNotNull(savedStateHandle["applicationId"])

    private val _uiState = MutableStateFlow(ApplicationDetailUiState())
    val uiState: StateFlow<ApplicationDetailUiState> = _uiState.asStateFlow()

    /**
     * The review form lives outside uiState; startLoad overwrites its approvedAmount on every
     * successful load, and hideReviewDialog resets it to defaults.
     */
    private val _reviewFormData = MutableStateFlow(ReviewFormData())
    val reviewFormData: StateFlow<ReviewFormData> = _reviewFormData.asStateFlow()

    /**
     * Each field holds the latest launched job for one kind of work, which is either cancelled
     * before a relaunch or checked with isActive so that only one job of each kind runs.
     */
    private var loadJob: Job? = null
    private var authJob: Job? = null
    private var disbursementPollJob: Job? = null
    private var docJob: Job? = null

    init {
        startAuthAndLoad()
    }

    /**
     * Returns at once while an auth or load job is still active. With an application already
     * shown, it only re-checks the session and marks it expired on a false answer; an exception
     * from the check is swallowed. With no application, it runs the full auth and load sequence.
     */
    fun checkAuthentication() {
        if (authJob?.isActive == true || loadJob?.isActive == true) return
        if (_uiState.value.application != null) {
            authJob = viewModelScope.launch {
                runCatching { authRepository.isAuthenticated() }
                    .onSuccess { if (!it) markSessionExpired() }
            }
        } else {
            startAuthAndLoad()
        }
    }

    /**
     * Reloads without re-checking the session; startLoad also cancels the previous load itself.
     */
    fun loadApplication() {
        loadJob?.cancel()
        startLoad()
    }

    /**
     * The error is cleared first so the error screen goes away while auth and load run again.
     */
    fun retryLoad() {
        _uiState.update { it.copy(error = null) }
        loadJob?.cancel()
        startAuthAndLoad()
    }

    /**
     * Not stored in a job, so calls can overlap. A thrown exception and a failed Result are both
     * ignored, which leaves the last known status on screen.
     */
    fun refreshDisbursementStatus() {
        viewModelScope.launch {
            // The repository already returns a Result; only a successful inner result is applied
            runCatching { loanRepository.getDisbursementStatus(applicationId) }
                .onSuccess { result ->
                    result.onSuccess { status ->
                        _uiState.update { it.copy(disbursementStatus = status) }
                        // Starts polling while the status is PROCESSING or PENDING and stops it
                        // otherwise.
                        manageDisbursementPoll(status)
                    }
                }
        }
    }

    fun showReviewDialog() = _uiState.update { it.copy(showReviewDialog = true) }

    fun hideReviewDialog() {
        _uiState.update { it.copy(showReviewDialog = false, errorMessage = null) }
        _reviewFormData.update { ReviewFormData() }
    }

    /**
     * MutableStateFlow.update reapplies the transform if another update raced it, so callers pass
     * a pure function of the current form.
     */
    fun updateReviewFormData(update: (ReviewFormData) -> ReviewFormData) {
        _reviewFormData.update(update)
    }

    fun submitReview() {
        val form = _reviewFormData.value
        if (!form.isValid()) {
            _uiState.update { it.copy(errorMessage = "Please fill all required fields") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmittingReview = true, errorMessage = null) }

            loanRepository.reviewApplicationEnhanced(
                id = applicationId,
                decision = form.decision.name,
                approvedAmount = if (form.decision == ReviewDecision.APPROVED) form.approvedAmount.toDoubleOrNull() else null,
                reviewNotes = form.reviewNotes.takeIf { it.isNotBlank() },
                rejectionReason = form.rejectionReason.takeIf { it.isNotBlank() },
                skipDocumentVerification = form.skipDocumentVerification,
                skipGuarantorVerification = form.skipGuarantorVerification,
                overrideReason = form.overrideReason.takeIf { it.isNotBlank() }
            ).onSuccess { updated ->
                _uiState.update {
                    // The record returned by the review is shown at once, before the reload that
                    // follows.
                    it.copy(
                        application = updated,
                        showReviewDialog = false,
                        isSubmittingReview = false,
                        errorMessage = null,
                        snackbarMessage = "Application reviewed successfully"
                    )
                }
                // Clearing the form before startLoad lets the reload prefill approvedAmount again
                // from the refreshed application.
                _reviewFormData.update { ReviewFormData() }
                startLoad()
            }.onFailure { e ->
                if (isSessionError(e)) markSessionExpired()
                else _uiState.update {
                    it.copy(isSubmittingReview = false, errorMessage = e.message ?: "Review failed")
                }
            }
        }
    }

    /**
     * Opening the dialog always starts a new reapproval form with both retry options selected,
     * replacing any earlier edits.
     */
    fun showReapprovalDialog() = _uiState.update {
        it.copy(
            showReapprovalDialog = true,
            reapprovalFormData = ReapprovalFormData(retryDisbursement = true, retryNotifications = true),
            reapprovalError = null
        )
    }

    fun hideReapprovalDialog() = _uiState.update { it.copy(showReapprovalDialog = false, reapprovalError = null) }

    /**
     * Unlike the review form, the reapproval form is stored inside uiState and is updated with the
     * same atomic update.
     */
    fun updateReapprovalFormData(update: (ReapprovalFormData) -> ReapprovalFormData) {
        _uiState.update { it.copy(reapprovalFormData = update(it.reapprovalFormData)) }
    }

    fun submitReapproval() {
        val form = _uiState.value.reapprovalFormData
        // At least one of the two retry flags must be set; with neither set, no request is sent
        // and the error is shown in the dialog.
        if (!form.retryNotifications && !form.retryDisbursement) {
            _uiState.update { it.copy(reapprovalError = "Select at least one action to retry") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isReapprovalSubmitting = true, reapprovalError = null) }

            loanRepository.reapproveApplication(
                id = applicationId,
                retryNotifications = form.retryNotifications,
                retryDisbursement = form.retryDisbursement,
                notes = form.notes.takeIf { it.isNotBlank() }
            ).onSuccess {
                _uiState.update {
                    it.copy(
                        showReapprovalDialog = false,
                        isReapprovalSubmitting = false,
                        reapprovalError = null,
                        snackbarMessage = "Application re-processed successfully"
                    )
                }
                // Both the application record and the disbursement status are refreshed, because
                // re-processing can change either one.
                startLoad()
                refreshDisbursementStatus()
            }.onFailure { e ->
                if (isSessionError(e)) markSessionExpired()
                else _uiState.update {
                    it.copy(isReapprovalSubmitting = false, reapprovalError = e.message ?: "Re-processing failed")
                }
            }
        }
    }

    fun showResetStatusDialog() = _uiState.update { it.copy(showResetStatusDialog = true, resetError = null) }
    fun hideResetStatusDialog() = _uiState.update { it.copy(showResetStatusDialog = false, resetError = null) }

    /**
     * A blank reason is sent as null. On success the snackbar text tells the admin that
     * disbursement can be retried.
     */
    fun resetStatus(reason: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isResetting = true, resetError = null) }

            loanRepository.resetToApproved(applicationId, reason.takeIf { it.isNotBlank() })
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            showResetStatusDialog = false,
                            isResetting = false,
                            snackbarMessage = "Status reset to APPROVED. You can retry disbursement."
                        )
                    }
                    startLoad()
                }.onFailure { e ->
                    if (isSessionError(e)) markSessionExpired()
                    else _uiState.update { it.copy(isResetting = false, resetError = e.message ?: "Reset failed") }
                }
        }
    }

    fun showDisbursementMethodDialog() = _uiState.update { it.copy(showDisbursementMethodDialog = true) }
    fun hideDisbursementMethodDialog() = _uiState.update { it.copy(showDisbursementMethodDialog = false) }

    /**
     * The method dialog closes as soon as processing starts. Failures appear as a snackbar, not
     * inside a dialog, except for session errors, which mark the session expired.
     */
    fun approveDisbursement(method: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessingDisbursement = true, showDisbursementMethodDialog = false) }

            loanRepository.approveDisbursement(applicationId, null, method)
                .onSuccess {
                    _uiState.update {
                        it.copy(isProcessingDisbursement = false, snackbarMessage = "Disbursement initiated")
                    }
                    startLoad()
                    refreshDisbursementStatus()
                }.onFailure { e ->
                    if (isSessionError(e)) markSessionExpired()
                    else _uiState.update {
                        it.copy(
                            isProcessingDisbursement = false,
                            snackbarMessage = e.message ?: "Disbursement approval failed"
                        )
                    }
                }
        }
    }

    /**
     * Sends a fixed reason string. Every failure, session-looking or not, goes to the snackbar.
     */
    fun rejectDisbursement() {
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessingDisbursement = true) }

            loanRepository.rejectDisbursement(applicationId, "Rejected by admin")
                .onSuccess {
                    _uiState.update {
                        it.copy(isProcessingDisbursement = false, snackbarMessage = "Disbursement rejected")
                    }
                    startLoad()
                }.onFailure { e ->
                    _uiState.update {
                        it.copy(isProcessingDisbursement = false, snackbarMessage = e.message ?: "Rejection failed")
                    }
                }
        }
    }

    fun showConfirmManualDialog() = _uiState.update { it.copy(showConfirmManualDialog = true, manualConfirmError = null) }
    fun hideConfirmManualDialog() = _uiState.update { it.copy(showConfirmManualDialog = false, manualConfirmError = null) }

    /**
     * Notes are passed exactly as given, without the blank-to-null conversion used by the other
     * actions. Errors stay inside the confirmation dialog.
     */
    fun confirmManualDisbursement(transactionReference: String, notes: String?) {
        viewModelScope.launch {
            _uiState.update { it.copy(isConfirmingManual = true, manualConfirmError = null) }

            loanRepository.confirmManualDisbursement(
                applicationId,
                transactionReference,
                notes
            ).onSuccess {
                _uiState.update {
                    it.copy(
                        showConfirmManualDialog = false,
                        isConfirmingManual = false,
                        snackbarMessage = "Manual disbursement confirmed"
                    )
                }
                startLoad()
                refreshDisbursementStatus()
            }.onFailure { e ->
                _uiState.update {
                    it.copy(isConfirmingManual = false, manualConfirmError = e.message ?: "Confirmation failed")
                }
            }
        }
    }

    /**
     * Cancelling the previous docJob stops a slow URL lookup for an earlier document from
     * replacing the viewer after a newer document was chosen.
     */
    fun viewDocument(document: MergedDocumentRecord) {
        docJob?.cancel()
        docJob = viewModelScope.launch {
            _uiState.update { it.copy(isDocumentLoading = true) }

            // Profile documents may already carry a signed URL
            if (document.source == DocumentSource.USER_PROFILE && !document.signedUrl.isNullOrBlank()) {
                _uiState.update {
                    it.copy(viewerDocument = document, viewerUrl = document.signedUrl, isDocumentLoading = false)
                }
                return@launch
            }

            // Only the URL path is used as the key, without its leading slash. For example, a URL
            // whose path is /loans/a.pdf gives the key loans/a.pdf.
            val key = extractS3Key(document.fileUrl)
            if (key == null) {
                _uiState.update { it.copy(isDocumentLoading = false, snackbarMessage = "Invalid document URL") }
                return@launch
            }

            documentRepository.getDocumentUrl(key, applicationId)
                .onSuccess { url ->
                    _uiState.update { it.copy(viewerDocument = document, viewerUrl = url, isDocumentLoading = false) }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(isDocumentLoading = false, snackbarMessage = e.message ?: "Failed to load document")
                    }
                }
        }
    }

    /**
     * Only the viewer fields are cleared; isDocumentLoading is left as it is.
     */
    fun dismissDocumentViewer() = _uiState.update {
        it.copy(viewerDocument = null, viewerUrl = null)
    }

    /**
     * The screen calls this after it has reacted to sessionExpired, so the flag does not fire a
     * second time.
     */
    fun onSessionExpiredHandled() = _uiState.update { it.copy(sessionExpired = false) }
    fun clearSnackbar() = _uiState.update { it.copy(snackbarMessage = null) }
    fun clearError() = _uiState.update { it.copy(errorMessage = null, error = null) }

    /**
     * These three callbacks do nothing; success is reported only through snackbarMessage and the
     * closing of the dialogs.
     */
    fun clearReviewSuccess() {}
    fun clearReapprovalSuccess() {}
    fun clearResetStatusSuccess() {}

    /**
     * Any earlier auth job is cancelled first, so only the latest attempt can go on to startLoad.
     */
    private fun startAuthAndLoad() {
        authJob?.cancel()
        authJob = viewModelScope.launch {
            try {
                if (!authRepository.isAuthenticated()) {
                    markSessionExpired()
                    return@launch
                }
                // Being authenticated is not enough: a null current user is also treated as an
                // expired session.
                val user = authRepository.getCurrentUser() ?: run {
                    markSessionExpired()
                    return@launch
                }
                // A user with no first name is greeted as "Admin".
                _uiState.update { it.copy(sessionExpired = false, userName = user.firstName ?: "Admin") }
                startLoad()
            } catch (e: Exception) {
                // On the JVM this is the same type as the coroutine cancellation exception, so
                // rethrowing it lets startAuthAndLoad restarts cancel cleanly instead of being
                // reported as an expired session.
                if (e is CancellationException) throw e
                markSessionExpired()
            }
        }
    }

    /**
     * The full-screen loader is shown only for the first load. When an application is already
     * displayed, a reload keeps it on screen and shows isLoading as false.
     */
    private fun startLoad() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val isRefresh = _uiState.value.application != null
            _uiState.update { it.copy(isLoading = !isRefresh, error = null) }

            try {
                // On failure, the first load shows a classified error screen, while a refresh
                // keeps the old record and only shows "Could not refresh".
                val app = loanRepository.getApplication(applicationId).getOrElse { e ->
                    if (e is CancellationException) throw e
                    // A failed refresh keeps the loaded application and only shows a message
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            snackbarMessage = if (it.application != null) "Could not refresh" else null,
                            error = if (it.application == null) classifyError(e) else null
                        )
                    }
                    return@launch
                }
                // Each successful load resets the approved amount to the requested amount, so
                // edits made before a reload are replaced.
                _reviewFormData.update { it.copy(approvedAmount = app.requestedAmount.toString()) }

                // A thrown exception and a failed Result both become null here, and the screen
                // then shows empty document and missing-document lists.
                val userDocuments = runCatching { userDocumentRepository.getUserDocumentsByUserId(app.userId) }
                    .getOrNull()?.getOrNull()

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        application = app,
                        documents = userDocuments?.documents ?: emptyList(),
                        missingDocuments = userDocuments?.missing ?: emptyList(),
                        error = null
                    )
                }

                // Readiness is fetched after the application is already visible. Its failures are
                // ignored and leave the previous readiness in place.
                loadReviewReadiness()

                // Disbursement status is fetched only for APPROVED or DISBURSED applications;
                // other statuses keep whatever status was already in state.
                if (app.status == LoanApplicationStatus.APPROVED ||
                    app.status == LoanApplicationStatus.DISBURSED) {
                    loadAndPollDisbursementStatus(app.status)
                }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets a newer startLoad replace this one without leaving
                // an error screen behind.
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = classifyError(e)) }
            }
        }
    }

    private suspend fun loadReviewReadiness() {
        runCatching { loanRepository.getReviewReadiness(applicationId) }
            .onSuccess { result ->
                result.onSuccess { readiness ->
                    _uiState.update { it.copy(reviewReadiness = readiness) }
                }
            }
    }

    private suspend fun loadAndPollDisbursementStatus(appStatus: LoanApplicationStatus) {
        runCatching { loanRepository.getDisbursementStatus(applicationId) }
            .onSuccess { result ->
                result.onSuccess { status ->
                    _uiState.update { it.copy(disbursementStatus = status) }
                    manageDisbursementPoll(status)
                }
            }
    }

    /**
     * The poll runs in viewModelScope, not inside loadJob, so a reload does not cancel it; only a
     * settled status, a failed request or onCleared stops it.
     */
    private fun manageDisbursementPoll(status: DisbursementStatusResponse) {
        val isProcessing = status.disbursementStatus == "PROCESSING" ||
                status.disbursementStatus == "PENDING"

        if (!isProcessing) {
            disbursementPollJob?.cancel()
            return
        }

        // If a poll is already running it is kept, so repeated refreshes never start a second
        // loop.
        if (disbursementPollJob?.isActive == true) return

        disbursementPollJob = viewModelScope.launch {
            // Poll every 5 seconds until the status settles or a request fails
            while (true) {
                // The first poll request comes 5000 ms after the triggering fetch. A failed or
                // null result ends the loop silently and leaves the last status shown.
                delay(5000)
                val s = runCatching { loanRepository.getDisbursementStatus(applicationId) }
                    .getOrNull()?.getOrNull() ?: return@launch
                _uiState.update { it.copy(disbursementStatus = s) }
                if (s.disbursementStatus != "PROCESSING" && s.disbursementStatus != "PENDING") {
                    return@launch
                }
            }
        }
    }

    /**
     * isLoading is cleared too, so the loader does not stay up behind the expired-session
     * handling.
     */
    private fun markSessionExpired() =
        _uiState.update { it.copy(isLoading = false, sessionExpired = true) }

    /**
     * Detection relies only on the message text: a null message gives false, and for example "HTTP
     * 401" or "Unauthorized access" give true.
     */
    private fun isSessionError(e: Throwable): Boolean {
        val m = e.message ?: return false
        return "401" in m || m.contains("unauthorized", ignoreCase = true) ||
                m.contains("session expired", ignoreCase = true)
    }

    /**
     * Checks run in this order: the exception type for no host or timeout, then session text, then
     * the word "network", then a generic error. A blank message falls back to the default text.
     */
    private fun classifyError(e: Throwable): AdminDetailError {
        return when (e) {
            is UnknownHostException, is SocketTimeoutException -> AdminDetailError.Offline
            else -> {
                val m = e.message ?: ""
                when {
                    isSessionError(e) -> AdminDetailError.SessionExpired
                    m.contains("network", ignoreCase = true) -> AdminDetailError.Offline
                    else -> AdminDetailError.Generic(m.ifBlank { "Could not load application." })
                }
            }
        }
    }

    /**
     * A URL that cannot be parsed, a null path or an empty path throws inside runCatching and
     * yields null, which viewDocument reports as an invalid URL.
     */
    private fun extractS3Key(url: String): String? =
        runCatching { URI(url).path.substring(1) }.getOrNull()

    override fun onCleared() {
        super.onCleared()
        // The poll is cancelled explicitly, and viewModelScope is cancelled anyway when the
        // ViewModel is cleared.
        disbursementPollJob?.cancel()
    }
}
