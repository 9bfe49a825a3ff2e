/*
 * Keeps a single dashboard state for the signed-in user: it checks the session, loads the user's
 * loan applications, documents and unread notification count, and turns them into counts, flags
 * and an eligibility message for the screen. Every load runs as one coroutine started by
 * startLoad, whose Job is kept so refresh and retry can cancel it and resume can skip starting a
 * second one. The load first writes the user's profile and role flags into the state.
 * processApplications then reads those flags back from the state, so that write must come before
 * loadAllData. Failures from any stage pass through handleException, which turns them into an
 * Offline, SessionExpired or Generic error state.
 */
package com.example.okoamkenya.ui.dashboard

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.NotificationRepository
import com.example.okoamkenya.data.UserDocumentRepository
import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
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

class DashboardViewModel(
    private val authRepository: AuthRepository,
    private val loanRepository: AdminLoanRepository,
    private val notificationRepository: NotificationRepository,
    private val userDocumentRepository: UserDocumentRepository
) : ViewModel() {

    /**
     * Every write goes through update, which copies from the latest value, so the load coroutine
     * and the public handlers do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    /**
     * Only the most recently started load is tracked, because each startLoad replaces this
     * reference.
     */
    private var activeLoadJob: Job? = null

    init {
        startLoad(LoadTrigger.INIT)
    }

    fun checkAuthentication() {
        // A resume while a load is still running is ignored, so repeated resumes do not stack
        // loads. Refresh and retry cancel instead.
        if (activeLoadJob?.isActive == true) return
        startLoad(LoadTrigger.RESUME)
    }

    fun refresh() {
        // Cancelling first stops the older load at its next suspension point, so it cannot later
        // overwrite the newer results.
        activeLoadJob?.cancel()
        startLoad(LoadTrigger.REFRESH)
    }

    fun retryAfterError() {
        activeLoadJob?.cancel()
        startLoad(LoadTrigger.RETRY)
    }

    fun clearError() {
        _uiState.update { it.copy(errorState = null) }
    }

    /**
     * isSessionExpired otherwise stays true until a later load finds a valid user and sets it back
     * to false.
     */
    fun onSessionExpiredHandled() {
        _uiState.update {
            it.copy(isSessionExpired = false)
        }
    }

    private fun startLoad(trigger: LoadTrigger) {
        activeLoadJob = viewModelScope.launch {
            // The full-screen spinner is used only for the first load and only while there is no
            // application list to show. Resume and retry reload quietly behind the existing
            // content.
            val shouldShowInitialSpinner =
                trigger == LoadTrigger.INIT && _uiState.value.recentApplications.isEmpty()

            // Any old error is cleared when a load starts, so it does not stay on screen next to
            // the new progress indicator.
            _uiState.update {
                it.copy(
                    isLoading = shouldShowInitialSpinner,
                    isRefreshing = trigger == LoadTrigger.REFRESH,
                    errorState = null
                )
            }

            try {
                checkAuthAndLoadData()
            } catch (e: CancellationException) {
                // Cancellation must propagate so the coroutine stops
                throw e
            } catch (e: Exception) {
                handleException(e)
            } finally {
                _uiState.update {
                    it.copy(isLoading = false, isRefreshing = false)
                }
            }
        }
    }

    private suspend fun checkAuthAndLoadData() {
        // A false result and a missing user below are handled the same way. Both mark the session
        // expired and stop before any data is requested.
        val isAuthed = authRepository.isAuthenticated()

        if (!isAuthed) {
            _uiState.update {
                it.copy(
                    isSessionExpired = true,
                    errorState = DashboardErrorState.SessionExpired
                )
            }
            return
        }

        val user = authRepository.getCurrentUser()
        if (user == null) {
            _uiState.update {
                it.copy(
                    isSessionExpired = true,
                    errorState = DashboardErrorState.SessionExpired
                )
            }
            return
        }

        val profileCheck = checkProfileCompleteness(user)

        // The name falls back step by step. For example, a null first name with last name "Otieno"
        // gives " Otieno", which trims to "Otieno". If both names are null, the text trims to
        // blank and becomes "User".
        _uiState.update {
            it.copy(
                isSessionExpired = false,
                currentUser = user,
                userName = "${user.firstName.orEmpty()} ${user.lastName.orEmpty()}"
                    .trim()
                    .ifBlank { "User" },
                isEmailVerified = user.emailVerified,
                isAdmin = user.isAdmin,
                isAgent = user.isAgent,
                isProfileComplete = profileCheck.isComplete,
                profileCompletionPercentage = profileCheck.percentage,
                missingProfileFields = profileCheck.missingFields
            )
        }

        loadAllData()
    }

    private suspend fun loadAllData() {
        coroutineScope {
            // The three requests run at once inside coroutineScope, so an exception thrown by any
            // of them cancels the others and reaches startLoad's catch.
            val applicationsDeferred = async { loanRepository.getMyApplications() }
            val userDocsDeferred = async { userDocumentRepository.getMyDocuments() }
            val unreadDeferred = async {
                // If the unread count fails, it becomes 0, so a notification problem never fails
                // the whole dashboard.
                runCatching { notificationRepository.getUnreadCount() }.getOrDefault(0)
            }

            val applicationsResult = applicationsDeferred.await()
            // If the documents request fails, it becomes an empty list. That makes the ID check in
            // processApplications fail, so submitted and under-review applications are flagged as
            // missing documents.
            val userDocuments = userDocsDeferred.await().getOrNull().orEmpty()
            val unreadCount = unreadDeferred.await()

            // The unread count is written before the applications result is checked, so it updates
            // even when the applications fail.
            _uiState.update { state ->
                state.copy(
                    unreadNotifications = unreadCount
                )
            }

            applicationsResult
                .onSuccess { applications ->
                    processApplications(applications, userDocuments)

                    _uiState.update {
                        it.copy(lastUpdated = System.currentTimeMillis())
                    }
                }
                .onFailure { throwable ->
                    Log.e("DashboardVM", "Failed to load applications", throwable)
                    // On failure the counts from the previous successful load stay in the state,
                    // and only errorState changes.
                    handleException(throwable)
                }
        }
    }

    private fun processApplications(
        applications: List<LoanApplication>,
        userDocuments: List<UserDocumentRecord>
    ) {
        val uploadedTypes = userDocuments.map { it.type }.toSet()
        val requiredUserDocs = setOf("NATIONAL_ID_FRONT", "NATIONAL_ID_BACK")
        // Both sides of the national ID must be uploaded. Having only the front leaves this false.
        val areUserDocsComplete = requiredUserDocs.all { it in uploadedTypes }

        // Applications with a null status, or a CLOSED or CANCELLED status, are removed here.
        // Every count below starts from this open list, except the recent list.
        val openApplications = applications.filter {
            it.status != null &&
                    it.status != LoanApplicationStatus.CLOSED &&
                    it.status != LoanApplicationStatus.CANCELLED
        }

        val activeLoans = openApplications.filter {
            it.status == LoanApplicationStatus.DISBURSED
        }

        // APPROVED is not in this list. Approved applications are counted separately but still
        // block new applications through hasPendingApp.
        val pendingApps = openApplications.filter {
            it.status in listOf(
                LoanApplicationStatus.SUBMITTED,
                LoanApplicationStatus.UNDER_REVIEW,
                LoanApplicationStatus.AGENT_REVIEW,
                LoanApplicationStatus.AGENT_APPROVED
            )
        }

        val approvedApps = openApplications.filter {
            it.status == LoanApplicationStatus.APPROVED
        }

        val appsNeedingDocuments = if (!areUserDocsComplete) {
            openApplications.filter {
                it.status == LoanApplicationStatus.SUBMITTED ||
                        it.status == LoanApplicationStatus.UNDER_REVIEW
            }
        } else {
            emptyList()
        }

        // The recent list keeps closed and cancelled applications, dropping only those with a null
        // status, and puts the newest createdAt first.
        val recent = applications
            .filter { it.status != null }
            .sortedByDescending { it.createdAt }

        // A consent counts only when the application is APPROVED, its consent status is named
        // PENDING and a non-blank token exists to act on.
        val pendingConsentsCount = openApplications.count { app ->
            app.status == LoanApplicationStatus.APPROVED &&
                    app.approvalConsentStatus?.name == "PENDING" &&
                    !app.approvalConsentToken.isNullOrBlank()
        }

        // This relies on isAgent already being in the state from checkAuthAndLoadData. Non-agents
        // always get 0.
        val agentReviewCount = if (_uiState.value.isAgent) {
            openApplications.count { it.agentReviewStatus == "PENDING" }
        } else {
            0
        }

        // A disbursed loan with no approved amount adds nothing. For example, loans of 5000.0 and
        // null give 5000.0.
        val totalAmount = activeLoans.sumOf { it.approvedAmount ?: 0.0 }
        val hasActiveLoan = activeLoans.isNotEmpty()
        val hasPendingApp = pendingApps.isNotEmpty() || approvedApps.isNotEmpty()

        val profileComplete = _uiState.value.isProfileComplete
        val emailVerified = _uiState.value.isEmailVerified

        val canApply = profileComplete &&
                emailVerified &&
                !hasActiveLoan &&
                !hasPendingApp

        // The checks run in order and the first match wins. An unverified user sees the email
        // message even though the profile percentage is also reduced by the email field.
        val reason = when {
            !emailVerified -> "Please verify your email address to apply"
            !profileComplete ->
                "Complete your profile to apply (${_uiState.value.profileCompletionPercentage}% done)"
            hasActiveLoan -> "You have an active loan. Repay it before applying again"
            hasPendingApp -> "Your current application is being reviewed"
            else -> null
        }

        // Clearing errorState here removes an error left by an earlier load once data arrives.
        _uiState.update { state ->
            state.copy(
                activeLoansAmount = totalAmount,
                activeLoans = activeLoans.size,
                pendingApplications = pendingApps.size,
                approvedApplications = approvedApps.size,
                recentApplications = recent,
                applicationsMissingUserDocuments = appsNeedingDocuments,
                hasPendingMatchingConsents = pendingConsentsCount > 0,
                pendingMatchingConsentCount = pendingConsentsCount,
                pendingAgentReviews = agentReviewCount,
                canApply = canApply,
                hasActiveLoan = hasActiveLoan,
                hasPendingApplication = hasPendingApp,
                canApplyReason = reason,
                errorState = null
            )
        }
    }

    private fun handleException(exception: Throwable) {
        // The type checks run before any message matching. Among the message checks, session words
        // win over network words. For example, "network session closed" maps to SessionExpired.
        val errorState = when {
            exception is UnknownHostException || exception is SocketTimeoutException ->
                DashboardErrorState.Offline

            // These are case-insensitive substring matches on the message text. Any message
            // containing "401" also ends the session.
            exception.message?.contains("unauthorized", ignoreCase = true) == true ||
                    exception.message?.contains("401", ignoreCase = true) == true ||
                    exception.message?.contains("session", ignoreCase = true) == true -> {
                _uiState.update {
                    it.copy(isSessionExpired = true)
                }
                DashboardErrorState.SessionExpired
            }

            exception.message?.contains("network", ignoreCase = true) == true ||
                    exception.message?.contains("connect", ignoreCase = true) == true -> {
                DashboardErrorState.Offline
            }

            else -> DashboardErrorState.Generic(
                message = "We couldn't load your dashboard. Please try again.",
                canRetry = true
            )
        }

        _uiState.update {
            it.copy(errorState = errorState)
        }
    }

    /**
     * Email verification counts as one of the eight required items, so an unverified email alone
     * keeps the profile incomplete.
     */
    private fun checkProfileCompleteness(user: User): ProfileCheck {
        val requiredFields = listOf(
            "First Name" to !user.firstName.isNullOrBlank(),
            "Last Name" to !user.lastName.isNullOrBlank(),
            "National ID" to !user.nationalId.isNullOrBlank(),
            "Phone Number" to !user.phoneNumber.isNullOrBlank(),
            "Date of Birth" to !user.dateOfBirth.isNullOrBlank(),
            "Address" to !user.address.isNullOrBlank(),
            "County" to !user.county.isNullOrBlank(),
            "Email Verification" to user.emailVerified
        )

        val missing = requiredFields
            .filterNot { it.second }
            .map { it.first }

        // Integer division rounds down. With 6 of 8 items filled, 600 / 8 gives 75, and with 5 it
        // gives 62.
        val percentage = requiredFields.count { it.second } * 100 / requiredFields.size

        return ProfileCheck(
            isComplete = missing.isEmpty(),
            percentage = percentage,
            missingFields = missing
        )
    }

    /**
     * The trigger only changes the spinner, the refreshing flag, and whether resume may start a
     * load. All four triggers run the same loading steps.
     */
    private enum class LoadTrigger {
        INIT,
        RESUME,
        REFRESH,
        RETRY
    }
}
