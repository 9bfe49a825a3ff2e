/*
 * Backs an agent's review of one referred user's loan application. On creation it checks the
 * session and then loads the application and the matching referral. It also gathers the agent's
 * decision, notes, risk values and recommendations, and submits them. All state sits in one
 * MutableStateFlow that every method changes with update and copy, and the screen reads it as
 * uiState. The screen should reset the one-shot flags sessionExpired, reviewSubmitted and
 * errorMessage through the clear and handled methods once it has acted on them.
 */
package com.example.okoamkenya.ui.agent.reviews

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.DocumentRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.model.referrals.AgentReviewRequest
import com.example.okoamkenya.model.referrals.Referral
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.DocumentRecord
import unnamed.LoanApplication

class AgentReviewDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val referralRepository: ReferralRepository,
    private val loanRepository: AdminLoanRepository,
    private val documentRepository: DocumentRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Both ids come from the navigation arguments, and the !! makes construction throw if either
     * one is missing.
     */
    private val applicationId: String = savedStateHandle["applicationId"]!!
    private val referralUserId: String = savedStateHandle["referralUserId"]!!

    private val _uiState = MutableStateFlow(AgentReviewDetailUiState())
    val uiState: StateFlow<AgentReviewDetailUiState> = _uiState.asStateFlow()

    /**
     * Runs once at construction, so the session check and the first load start as soon as the
     * screen opens.
     */
    init {
        checkAuthentication()
    }

    /**
     * Can be called again later, for example on resume, because the load is gated on isLoading
     * below.
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            try {
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(sessionExpired = true, isLoading = false) }
                    return@launch
                }

                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update { it.copy(sessionExpired = true, isLoading = false) }
                } else {
                    _uiState.update {
                        it.copy(
                            userFirstName = user.firstName ?: "User",
                            sessionExpired = false
                        )
                    }
                    // The load runs only while isLoading is still true. A repeat check after a
                    // finished load (isLoading false) refreshes only the user name and does not
                    // fetch the data again.
                    if (_uiState.value.isLoading) {
                        loadApplicationAndReferral()
                    }
                }
            } catch (e: Exception) {
                // Any exception here, including a repository failure, is shown as an expired
                // session rather than as an error message.
                Log.e("DashboardViewModel", "Auth check failed", e)
                _uiState.update { it.copy(sessionExpired = true, isLoading = false) }
            }
        }
    }

    private fun loadApplicationAndReferral() {
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null) }

            // The two requests run one after the other in the same coroutine, and the referrals
            // request runs even when the application request has failed.
            val applicationResult = loanRepository.getReferralApplication(referralUserId, applicationId)
            val referralsResult = referralRepository.getMyReferrals()

            var application: LoanApplication? = null
            var referral: Referral? = null
            var error: String? = null

            applicationResult
                .onSuccess {
                    application = it
                }
                .onFailure { error = it.message ?: "Failed to load application" }

            // A failed referrals request is ignored, and so is a missing match; in both cases
            // referral stays null and the application is still shown.
            referralsResult
                .onSuccess { referrals ->
                    referral = referrals.find { it.userId == referralUserId }
                }

            // Handle error if there was one
            error?.let {
                // Passing true makes handleError clear the loading flag, and the return keeps the
                // partial results out of the state.
                handleError(Exception(it), isLoading = true)
                return@launch
            }

            _uiState.update {
                it.copy(
                    isLoading = false,
                    application = application,
                    referral = referral,
                    errorMessage = null
                )
            }
        }
    }

    fun viewDocument(document: DocumentRecord, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            // A URL whose key cannot be derived stops here, so getDocumentUrl is never called with
            // a null key.
            val s3Key = extractS3Key(document.fileUrl)
            if (s3Key == null) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Invalid document URL"
                    )
                }
                return@launch
            }

            documentRepository.getDocumentUrl(s3Key, applicationId)
                .onSuccess { viewUrl ->
                    _uiState.update { it.copy(isLoading = false) }
                    // The loading flag is cleared before the callback runs, so the screen is idle
                    // when it opens the returned URL.
                    onSuccess(viewUrl)
                }
                .onFailure { exception ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = exception.message ?: "Failed to get document URL"
                        )
                    }
                }
        }
    }

    private fun extractS3Key(url: String): String? {
        return try {
            val uri = URI(url)
            uri.path.substring(1)
        } catch (e: Exception) {
            null
        }
    }

    fun onDecisionSelected(decision: ReviewDecision) {
        _uiState.update { it.copy(decision = decision) }
    }

    fun onReviewNotesChange(notes: String) {
        _uiState.update { it.copy(reviewNotes = notes) }
    }

    fun onRiskScoreChange(score: String) {
        _uiState.update { it.copy(riskScore = score) }
    }

    fun onRiskCategoryChange(category: String) {
        _uiState.update { it.copy(riskCategory = category) }
    }

    fun onNewRecommendationChange(recommendation: String) {
        _uiState.update { it.copy(newRecommendation = recommendation) }
    }

    /**
     * Blank input is ignored and the stored text is trimmed. Duplicates are not checked, so the
     * same recommendation can be added twice.
     */
    fun addRecommendation() {
        val currentState = _uiState.value
        if (currentState.newRecommendation.isNotBlank()) {
            _uiState.update {
                it.copy(
                    recommendations = it.recommendations + currentState.newRecommendation.trim(),
                    newRecommendation = ""
                )
            }
        }
    }

    /**
     * Every entry equal to the argument is removed, so duplicates all go at once.
     */
    fun removeRecommendation(recommendation: String) {
        _uiState.update {
            it.copy(
                recommendations = it.recommendations.filter { r -> r != recommendation }
            )
        }
    }

    /**
     * Validation runs synchronously before the launch. The request is built from the state
     * captured at call time, so edits made during submission are not sent.
     */
    fun submitReview() {
        val currentState = _uiState.value

        if (currentState.decision == null) {
            _uiState.update { it.copy(errorMessage = "Please select a decision") }
            return
        }

        if (currentState.reviewNotes.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please provide review notes") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }

            // The decision is sent as its enum constant name. A non-numeric score such as "7.5" or
            // "" becomes null, and a blank category or an empty list is also sent as null.
            val review = AgentReviewRequest(
                decision = currentState.decision.name,
                reviewNotes = currentState.reviewNotes,
                riskScore = currentState.riskScore.toIntOrNull(),
                riskCategory = currentState.riskCategory.takeIf { it.isNotBlank() },
                recommendations = currentState.recommendations.takeIf { it.isNotEmpty() }
            )

            referralRepository.reviewLoanApplication(applicationId, review)
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            reviewSubmitted = true,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { exception ->
                    handleError(exception, isLoading = false)
                }
        }
    }

    /**
     * Messages mentioning "session" or "login again", in any case, mark the session as expired
     * instead of showing an error. The isLoading flag only decides whether to force loading off or
     * keep its current value.
     */
    private fun handleError(exception: Throwable, isLoading: Boolean) {
        val errorMessage = exception.message ?: "An error occurred"

        if (errorMessage.contains("session", ignoreCase = true) ||
            errorMessage.contains("login again", ignoreCase = true)
        ) {
            _uiState.update { it.copy(sessionExpired = true, isLoading = false, isSubmitting = false) }
        } else {
            _uiState.update {
                it.copy(
                    isLoading = if (isLoading) false else it.isLoading,
                    isSubmitting = false,
                    errorMessage = errorMessage
                )
            }
        }
    }
    /**
     * Called by the screen after it has shown the message.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
    /**
     * Resets the flag so the expiry is handled only once.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }
    /**
     * Resets the flag so the success is handled only once.
     */
    fun onReviewSuccessHandled() {
        _uiState.update { it.copy(reviewSubmitted = false) }
    }
}
