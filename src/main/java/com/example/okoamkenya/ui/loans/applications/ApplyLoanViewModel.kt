/*
 * Drives a multi-step loan application screen from one immutable state held in a StateFlow: every
 * user action replaces that state with an updated copy, and the screen only reads uiState. On
 * creation it follows the user document store, then loads the user, saved guarantors, the product
 * and either the application being edited or the profile, and finally schedules a loan
 * calculation. Moving between steps validates the current step before advancing along a fixed
 * list. Submit validates every step again, uploads the income proof, links any referral, and then
 * creates or updates the application. Durations are kept as total days plus the typed period
 * count, with 30-day months and 7-day weeks throughout.
 */
package com.example.okoamkenya.ui.loans.applications

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.GuarantorRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.data.UserDocumentStore
import com.example.okoamkenya.domain.exceptions.AuthException
import com.example.okoamkenya.domain.exceptions.LoanException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.domain.usecase.DocumentProcessor
import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import com.example.okoamkenya.model.loans.documents.UploadStatus
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.model.users.guarantors.SavedGuarantor
import com.example.okoamkenya.model.users.guarantors.UpdateGuarantorRequest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import unnamed.LoanApplication

/**
 * Manages [ApplyLoanUiState] for the multi-step loan application: loan details → employment →
 * guarantor → ID documents → review and submit.
 *
 * Route arguments come from the saved-state handle: "loanId" is the product id (required);
 * "loanAmount" and "loanDuration" (total days) arrive as text such as "5000.0" and "90";
 * "repayment_frequency_key" is a [RepaymentFrequency] name; "applicationId" switches to editing
 * that application, which is then saved with updateApplication instead of applyForLoan.
 *
 * ID documents are user-level: they are captured on the camera route and stored through
 * [userDocumentStore], whose list this ViewModel follows. The proof of income is picked as a file
 * and uploaded on submit (see uploadIncomeProof).
 */
class ApplyLoanViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository,
    private val referralRepository: ReferralRepository,
    private val guarantorRepository: GuarantorRepository,
    internal val userDocumentStore: UserDocumentStore,
    private val documentProcessor: DocumentProcessor
) : AndroidViewModel(application) {

    /**
     * Throws IllegalStateException if the navigation arguments lack "loanId".
     */
    private val productId: Int = checkNotNull(savedStateHandle["loanId"])
    /**
     * A non-null value means edit mode: the referral prompt is skipped, the stored application is
     * used for prefill instead of the profile, and submit calls updateApplication.
     */
    private val editApplicationId: String? = savedStateHandle["applicationId"]
    /**
     * Text that does not parse as a number gives null, and the product's minimum amount is then
     * used instead.
     */
    private val routeAmount = savedStateHandle.get<String>("loanAmount")?.toDoubleOrNull()
    /**
     * Parsing as a double first means "90.0" and "90" both give 90 days. Unparsable text gives
     * null, and the product's minimum months times 30 is then used.
     */
    private val routeDays = savedStateHandle.get<String>("loanDuration")?.toDoubleOrNull()?.toInt()
    /**
     * A name that matches no RepaymentFrequency entry gives null, and the product's own frequency
     * is then used.
     */
    private val routeFrequency = savedStateHandle.get<String>("repayment_frequency_key")
        ?.let { name -> RepaymentFrequency.entries.firstOrNull { it.name == name } }

    /**
     * Permissions are read once here from the current grant state. Later changes arrive only
     * through onCameraPermissionResult and onLocationPermissionResult. Either fine or coarse
     * location counts as location permission.
     */
    private val _uiState = MutableStateFlow(
        ApplyLoanUiState(
            applicationId = editApplicationId,
            hasCameraPermission = granted(application, Manifest.permission.CAMERA),
            hasLocationPermission = granted(application, Manifest.permission.ACCESS_FINE_LOCATION) ||
                granted(application, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    )
    /**
     * Read-only view for the UI. All writes go through _uiState.update, which applies each change
     * to the latest state even when several coroutines write at once.
     */
    val uiState: StateFlow<ApplyLoanUiState> = _uiState.asStateFlow()

    /**
     * Holds the pending debounced calculation, so the next call to scheduleCalculation can cancel
     * it.
     */
    private var calculationJob: Job? = null

    /**
     * The order the steps are walked in; it differs from the enum's declaration order.
     */
    private val steps = listOf(
        ApplicationStep.LOAN_DETAILS, ApplicationStep.EMPLOYMENT_INFO, ApplicationStep.GUARANTOR_INFO,
        ApplicationStep.ID_DOCUMENTS, ApplicationStep.REVIEW_SUBMIT
    )

    init {
        // Collects for the ViewModel's whole lifetime. Each new list from the store replaces the
        // document fields wholesale, so documents captured on the camera route appear here without
        // a reload.
        viewModelScope.launch {
            // Stored documents whose type string matches no DocumentType name are dropped from
            // uploadedDocuments but still listed in uploadedUserDocs. Matching documents are shown
            // as finished uploads at 100 percent, and the signed URL is preferred over the plain
            // one.
            userDocumentStore.documents.collect { docs ->
                val uploads = docs.mapNotNull { d ->
                    DocumentType.entries.firstOrNull { it.name == d.type }?.let { type ->
                        DocumentUpload(
                            type = type, fileName = d.fileName, fileUrl = d.signedUrl ?: d.fileUrl,
                            fileSize = d.fileSize, mimeType = d.mimeType,
                            uploadStatus = UploadStatus.COMPLETED, uploadProgress = 100
                        )
                    }
                }
                // Read from the store each time a list arrives. When the ID pair exists, any
                // earlier ID error is cleared; otherwise the error already shown is kept.
                val hasIds = userDocumentStore.hasIdPair
                _uiState.update {
                    it.copy(
                        uploadedDocuments = uploads,
                        uploadedUserDocs = docs.map { d -> d.type },
                        hasExistingIdDocuments = hasIds,
                        idDocumentsError = if (hasIds) null else it.idDocumentsError
                    )
                }
                // The camera route verifies an ID back against the front read here.
                runCatching { documentProcessor.warmCache(DocumentProcessor.APPLY_FLOW_ID, uploads) }
            }
        }
        // Called after the collector is launched. Both run concurrently in viewModelScope, and
        // loading never waits for the first document list.
        loadInitialData()
    }

    // ── Loading ─────────────────────────────────────────────────────────────

    private fun loadInitialData() {
        // Loads in a fixed order: user, then product (needed for the amount and duration limits),
        // then either the edited application or the profile. The loading flags are cleared here
        // only when all of these succeed; every other path clears them through onLoadFailure or
        // markSessionExpired.
        viewModelScope.launch {
            try {
                // getCurrentUser is consulted only when the repository reports an authenticated
                // session. A missing session and a null user both end loading as an expired
                // session.
                val user = if (authRepository.isAuthenticated()) authRepository.getCurrentUser() else null
                if (user == null) {
                    markSessionExpired()
                    return@launch
                }
                // The referral code is offered only to users who were never referred, and only on
                // new applications, not edits.
                _uiState.update {
                    it.copy(
                        userName = user.firstName,
                        needsReferralCode = !user.isReferred && editApplicationId == null
                    )
                }
                // Both run as child coroutines alongside the product load instead of delaying it.
                // A failed guarantor fetch is absorbed inside loadSavedGuarantors.
                launch { loadSavedGuarantors() }
                launch { userDocumentStore.refresh() }

                // On failure the error is shown and loading stops here. Whether onLoadFailure or
                // markSessionExpired handles it, both loading flags are cleared.
                val product = loanRepository.getLoanProduct(productId).getOrElse { e ->
                    onLoadFailure(e, "Could not load the loan product")
                    return@launch
                }
                // A frequency from the route overrides the product default.
                val frequency = routeFrequency ?: product.repaymentFrequency
                // The product is set in the same copy before withDuration runs, so the duration
                // limits are checked against this product. Example: minDurationMonths 3 with no
                // route duration gives 90 days; under WEEKLY the display becomes "12" (90 / 7,
                // rounded down), while totalDurationDays stays 90.
                _uiState.update {
                    it.copy(loanProduct = product, amount = plain(routeAmount ?: product.minAmount))
                        .withDuration(routeDays ?: (product.minDurationMonths * 30), frequency)
                }

                // In edit mode the stored application overwrites the amount and duration just set
                // from the route and product, because prefillFromApplication writes them again.
                if (editApplicationId != null) {
                    loanRepository.getApplication(editApplicationId)
                        .onSuccess { prefillFromApplication(it) }
                        .onFailure { e ->
                            onLoadFailure(e, "Could not load the application")
                            // Returning here skips the success update below, so the loading flags
                            // are cleared by onLoadFailure instead.
                            return@launch
                        }
                } else {
                    // Prefill is a convenience: a failed profile load leaves the fields empty.
                    authRepository.getProfile().onSuccess { prefillFromProfile(it) }
                }
                // referralCheckDone is set only on this success path.
                _uiState.update {
                    it.copy(isLoading = false, isInitialLoading = false, referralCheckDone = true)
                }
                // The first calculation is scheduled only after the product, amount and duration
                // are all in place.
                scheduleCalculation()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel stops loading instead of
                // showing a load error.
                throw e
            } catch (e: Exception) {
                // Any other exception, from any step above, is shown with the generic fallback
                // message unless it is a session error.
                onLoadFailure(e, "Could not load the application form")
            }
        }
    }

    /**
     * A failed fetch is treated the same as having no saved guarantors.
     */
    private suspend fun loadSavedGuarantors() {
        _uiState.update { it.copy(isLoadingGuarantors = true) }
        val saved = guarantorRepository.getSavedGuarantors().getOrNull().orEmpty()
        // With no saved guarantors the form switches to manual entry. A manual choice already made
        // is never switched back here.
        _uiState.update {
            it.copy(
                savedGuarantors = saved,
                isLoadingGuarantors = false,
                useManualGuarantorEntry = it.useManualGuarantorEntry || saved.isEmpty()
            )
        }
    }

    /**
     * The profile counts as having employment data when it names a non-blank employer or gives any
     * income, including zero.
     */
    private fun prefillFromProfile(user: User) {
        val hasEmployment = !user.employer.isNullOrBlank() || user.monthlyIncome != null
        // The status text is normalised to the enum-name form that step validation compares
        // against, so "self employed" becomes "SELF_EMPLOYED". A blank or missing status keeps the
        // current one. An income of 45000.0 is shown as "45000".
        _uiState.update {
            it.copy(
                employmentStatus = user.employmentStatus?.trim()?.uppercase()?.replace(' ', '_')
                    ?.takeIf { s -> s.isNotBlank() } ?: it.employmentStatus,
                employer = user.employer.orEmpty(),
                monthlyIncome = user.monthlyIncome?.let(::plain).orEmpty(),
                nextOfKinName = user.nextOfKinName.orEmpty(),
                nextOfKinPhone = user.nextOfKinPhone.orEmpty(),
                nextOfKinRelationship = user.nextOfKinRelationship.orEmpty(),
                employmentPrefilled = hasEmployment,
                employmentSource = if (hasEmployment) EmploymentSource.FROM_PROFILE else EmploymentSource.NONE
            )
        }
    }

    /** The application holds months only: the duration is whole periods of its frequency, shown and sent alike. */
    private fun prefillFromApplication(app: LoanApplication) {
        // The nested guarantor object takes priority, field by field, over the application's flat
        // guarantor fields. National ID, address and email exist only on the nested object.
        val g = app.guarantor
        // Manual entry is forced because no saved guarantor is selected here. Duration example: 3
        // months under WEEKLY gives 90 days, which is rounded down to 12 weeks, or 84 days, and
        // shown as "12".
        _uiState.update {
            it.copy(
                amount = plain(app.requestedAmount),
                purpose = app.purpose,
                employmentStatus = app.employmentStatus?.name ?: it.employmentStatus,
                employer = app.employer.orEmpty(),
                monthlyIncome = app.monthlyIncome?.let(::plain).orEmpty(),
                businessName = app.businessName.orEmpty(),
                businessType = app.businessType.orEmpty(),
                guarantorName = g?.name ?: app.guarantorName.orEmpty(),
                guarantorPhone = g?.phone ?: app.guarantorPhone.orEmpty(),
                guarantorNationalId = g?.nationalId.orEmpty(),
                guarantorRelationship = g?.relationship ?: app.guarantorRelationship.orEmpty(),
                guarantorAddress = g?.address.orEmpty(),
                guarantorEmail = g?.email.orEmpty(),
                nextOfKinName = app.nextOfKinName.orEmpty(),
                nextOfKinPhone = app.nextOfKinPhone.orEmpty(),
                nextOfKinRelationship = app.nextOfKinRelationship.orEmpty(),
                latitude = app.latitude,
                longitude = app.longitude,
                locationName = app.locationName,
                applicationNumber = app.applicationNumber,
                useManualGuarantorEntry = true,
                employmentPrefilled = true,
                employmentSource = EmploymentSource.FROM_APPLICATION
            ).withWholePeriods(app.durationMonths * 30, app.repaymentFrequency ?: it.repaymentFrequency)
        }
    }

    // ── Session ─────────────────────────────────────────────────────────────

    fun checkAuthentication() {
        // Only ever sets the expired flag. onSessionExpiredHandled clears it once the UI has acted
        // on it.
        if (!authRepository.isAuthenticated() || authRepository.getCurrentUser() == null) {
            markSessionExpired()
        }
    }

    /**
     * Called by the UI after reacting to sessionExpired, so the same event is not handled twice.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }

    // ── Loan details ────────────────────────────────────────────────────────

    fun updateAmount(amount: String) {
        // Validated against the product as it is at call time. Before the product loads, only the
        // number format is checked.
        val error = amountError(amount, _uiState.value.loanProduct)
        // The text is stored even when invalid, so the field keeps showing what was typed.
        _uiState.update { it.copy(amount = amount, amountError = error) }
        // An invalid amount schedules no calculation, so the last valid calculation stays on
        // screen.
        if (error == null) scheduleCalculation()
    }

    /**
     * [value] is the count of repayment periods as typed, e.g. "3" months.
     */
    fun updateDuration(value: String) {
        _uiState.update {
            // Period count times period length: "3" under WEEKLY gives 21 days. Non-numeric text
            // counts as 0 days, which withDuration turns into a duration error while keeping the
            // typed text as the display.
            it.withDuration((value.toIntOrNull() ?: 0) * unitDays(it.repaymentFrequency), display = value)
        }
        // Scheduled even when the duration is invalid; scheduleCalculation itself skips the
        // request while durationError is set.
        scheduleCalculation()
    }

    fun updateRepaymentFrequency(frequency: RepaymentFrequency) {
        // The current length in days is kept but rounded down to whole periods of the new
        // frequency. Switching 90 days to WEEKLY gives 84 days (12 weeks); switching 10 days to
        // MONTHLY gives one month of 30 days.
        _uiState.update { it.withWholePeriods(it.totalDurationDays, frequency) }
        scheduleCalculation()
    }

    /**
     * Clears purposeError while typing. The purpose is checked again when the step is left.
     */
    fun updatePurpose(purpose: String) = _uiState.update { it.copy(purpose = purpose, purposeError = null) }

    // ── Employment ──────────────────────────────────────────────────────────

    fun updateEmploymentStatus(status: String) = updateEmployment { copy(employmentStatus = status) }
    fun updateEmployer(employer: String) = updateEmployment { copy(employer = employer, employerError = null) }
    fun updateMonthlyIncome(income: String) = updateEmployment { copy(monthlyIncome = income, monthlyIncomeError = null) }
    fun updateBusinessName(name: String) = updateEmployment { copy(businessName = name) }
    fun updateBusinessType(type: String) = updateEmployment { copy(businessType = type) }

    /**
     * Any employment edit marks the fields as changed from their prefill source when they were
     * prefilled. For a form that started empty the flag stays false.
     */
    private fun updateEmployment(change: ApplyLoanUiState.() -> ApplyLoanUiState) =
        _uiState.update { it.change().copy(employmentChangedFromProfile = it.employmentPrefilled) }

    // ── Guarantor ───────────────────────────────────────────────────────────

    fun updateGuarantorName(v: String) = updateGuarantor { copy(guarantorName = v, guarantorNameError = null) }
    fun updateGuarantorPhone(v: String) = updateGuarantor { copy(guarantorPhone = v, guarantorPhoneError = null) }
    fun updateGuarantorNationalId(v: String) = updateGuarantor { copy(guarantorNationalId = v, guarantorNationalIdError = null) }
    fun updateGuarantorRelationship(v: String) = updateGuarantor { copy(guarantorRelationship = v) }
    fun updateGuarantorAddress(v: String) = updateGuarantor { copy(guarantorAddress = v, guarantorAddressError = null) }
    fun updateGuarantorEmail(v: String) = updateGuarantor { copy(guarantorEmail = v) }
    fun updateGuarantorEmployer(v: String) = updateGuarantor { copy(guarantorEmployer = v) }
    fun updateGuarantorIncome(v: String) = updateGuarantor { copy(guarantorIncome = v) }
    /**
     * The nickname goes through a plain update, so typing it keeps a selected saved guarantor
     * selected.
     */
    fun updateGuarantorNickname(v: String) = _uiState.update { it.copy(guarantorNickname = v) }
    /**
     * Only a flag; it is sent to the server as the saveGuarantorForFuture argument on submit.
     */
    fun setSaveGuarantorForFuture(save: Boolean) = _uiState.update { it.copy(saveGuarantorForFuture = save) }

    /**
     * Typing over a selected saved guarantor turns the entry into a manual one, except while that
     * saved guarantor is being edited.
     */
    private fun updateGuarantor(change: ApplyLoanUiState.() -> ApplyLoanUiState) = _uiState.update {
        // The edit is applied first. Only then is the selection dropped, unless a saved guarantor
        // is being edited.
        val edited = it.change()
        if (it.isEditingGuarantor) edited
        else edited.copy(selectedSavedGuarantorId = null, useManualGuarantorEntry = true)
    }

    /**
     * Copies every guarantor field from the saved guarantor and clears their errors. Saving for
     * the future is switched off because this guarantor is already saved.
     */
    fun selectSavedGuarantor(guarantor: SavedGuarantor) = _uiState.update {
        it.withGuarantor(guarantor).copy(
            selectedSavedGuarantorId = guarantor.id,
            useManualGuarantorEntry = false,
            saveGuarantorForFuture = false
        )
    }

    /**
     * Fields are cleared only when a saved guarantor was selected, so switching to manual entry
     * does not wipe a half-typed manual guarantor.
     */
    fun useManualGuarantorEntry() = _uiState.update {
        (if (it.selectedSavedGuarantorId != null) it.withGuarantor(null) else it)
            .copy(selectedSavedGuarantorId = null, useManualGuarantorEntry = true)
    }

    /**
     * Editing loads the guarantor into the same fields used for manual entry. While
     * isEditingGuarantor is true, updateGuarantor keeps the selection instead of switching to
     * manual entry.
     */
    fun startEditingGuarantor(guarantor: SavedGuarantor) = _uiState.update {
        it.withGuarantor(guarantor).copy(
            editingGuarantorId = guarantor.id,
            isEditingGuarantor = true,
            guarantorNickname = guarantor.nickname.orEmpty()
        )
    }

    /**
     * The fields keep the values typed during editing; only the editing flags are reset.
     */
    fun cancelEditingGuarantor() = _uiState.update { it.copy(editingGuarantorId = null, isEditingGuarantor = false) }

    fun saveEditedGuarantor() {
        // The state is read once before launching, so the request sends the fields as they were
        // when save was pressed.
        val s = _uiState.value
        // Does nothing unless an edit was started with startEditingGuarantor.
        val id = s.editingGuarantorId ?: return
        // Validated as a required guarantor regardless of the product. When invalid, errors appear
        // on the form and no request is sent.
        if (!applyGuarantorErrors(required = true)) return
        viewModelScope.launch {
            // On success the returned guarantor replaces the entry with the same id and becomes
            // the selection, which ends edit mode. On failure edit mode stays open and the error
            // is shown.
            guarantorRepository.updateGuarantor(
                id, UpdateGuarantorRequest(
                    name = s.guarantorName.trim(), phone = s.guarantorPhone.trim(),
                    nationalId = s.guarantorNationalId.trim(),
                    relationship = s.guarantorRelationship.ifBlank { null },
                    address = s.guarantorAddress.ifBlank { null }, email = s.guarantorEmail.ifBlank { null },
                    nickname = s.guarantorNickname.ifBlank { null },
                    // The request would otherwise reset the primary flag to false.
                    isPrimary = s.savedGuarantors.firstOrNull { it.id == id }?.isPrimary ?: false
                )
            ).onSuccess { g ->
                _uiState.update { st ->
                    st.copy(
                        savedGuarantors = st.savedGuarantors.map { if (it.id == g.id) g else it },
                        selectedSavedGuarantorId = g.id,
                        useManualGuarantorEntry = false,
                        editingGuarantorId = null,
                        isEditingGuarantor = false
                    )
                }
            }.onFailure { onActionFailure(it, "Could not update the guarantor") }
        }
    }

    /**
     * Answer to the prompt shown on leaving the guarantor step with a manually entered guarantor
     * that is not saved yet: [save] asks the server to keep it for later applications.
     */
    fun onSaveGuarantorPromptResult(save: Boolean) {
        // The prompt is closed before advancing. advance then leaves the guarantor step without
        // validating again, since nextStep already validated it.
        _uiState.update { it.copy(saveGuarantorForFuture = save, showSaveExistingGuarantorPrompt = false) }
        advance()
    }

    // ── Next of kin, terms, referral ────────────────────────────────────────

    fun updateNextOfKinName(v: String) = _uiState.update { it.copy(nextOfKinName = v) }
    fun updateNextOfKinPhone(v: String) = _uiState.update { it.copy(nextOfKinPhone = v) }
    fun updateNextOfKinRelationship(v: String) = _uiState.update { it.copy(nextOfKinRelationship = v) }
    /**
     * Clearing error here removes the review-step message set when consent or terms were missing.
     */
    fun setConsentToCredit(v: Boolean) = _uiState.update { it.copy(consentToCredit = v, error = null) }
    fun setTermsAccepted(v: Boolean) = _uiState.update { it.copy(termsAccepted = v, error = null) }

    /**
     * Turning the referral code off also drops a code already applied.
     */
    fun setHasReferralCode(has: Boolean) = _uiState.update {
        if (has) it.copy(hasReferralCode = true)
        else it.copy(hasReferralCode = false, appliedReferralCode = null, referralAgentName = null, referralValidationError = null)
    }

    fun validateReferralCode(code: String) {
        // A blank code is rejected locally, without a request.
        if (code.isBlank()) {
            _uiState.update { it.copy(referralValidationError = "Please enter a referral code") }
            return
        }
        viewModelScope.launch {
            // Any earlier validation error is cleared while the request is in flight.
            _uiState.update { it.copy(isValidatingReferral = true, referralValidationError = null) }
            referralRepository.validateReferralCode(code)
                .onSuccess { agent ->
                    _uiState.update {
                        // The stored code is trimmed and upper-cased, so " ab12 " is applied as
                        // "AB12". The request itself receives the code as given.
                        it.copy(isValidatingReferral = false, appliedReferralCode = code.trim().uppercase(), referralAgentName = agent.name)
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        // A rejection also removes any code accepted earlier, so a rejected code
                        // replaces a previously accepted one.
                        it.copy(
                            isValidatingReferral = false, appliedReferralCode = null, referralAgentName = null,
                            referralValidationError = e.message ?: "Invalid referral code"
                        )
                    }
                }
        }
    }

    // ── Documents ───────────────────────────────────────────────────────────

    /**
     * Opens the camera for [type] at once if permission is held; otherwise keeps it pending until
     * [onCameraPermissionResult].
     */
    fun onCaptureDocument(type: DocumentType) = _uiState.update {
        // Exactly one of the two fields is set: navigateToCameraDocType triggers navigation now,
        // while pendingCameraDocType waits for the permission result.
        if (it.hasCameraPermission) it.copy(navigateToCameraDocType = type) else it.copy(pendingCameraDocType = type)
    }

    fun onCameraPermissionResult(granted: Boolean) = _uiState.update {
        // On grant the pending type becomes the navigation target; on denial it is dropped and an
        // error explains why. The pending type is cleared either way, so a later grant does not
        // open the camera by itself.
        it.copy(
            hasCameraPermission = granted,
            navigateToCameraDocType = if (granted) it.pendingCameraDocType else null,
            pendingCameraDocType = null,
            idDocumentsError = if (granted) it.idDocumentsError else "Camera permission is needed to capture your ID"
        )
    }

    /**
     * Called after navigating, so the one-shot navigation is not repeated when the state is
     * collected again.
     */
    fun onCameraNavigationHandled() = _uiState.update { it.copy(navigateToCameraDocType = null) }

    /**
     * A null [uri] clears the selection.
     */
    fun setProofOfIncome(uri: Uri?) = _uiState.update {
        // Picking a file clears documentsError. The file is uploaded only during submit.
        it.copy(proofOfIncomeUri = uri, proofOfIncomeFileName = uri?.let(::displayName), documentsError = null)
    }

    /**
     * Asks the content resolver for the display name. If the query throws, returns no cursor, has
     * no row or gives a null name, the URI's last path segment is used instead.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        getApplication<Application>().contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment

    // ── Location ────────────────────────────────────────────────────────────

    fun onLocationPermissionResult(granted: Boolean) {
        _uiState.update {
            // A denial records an error but blocks nothing, since no step validation checks the
            // location.
            it.copy(hasLocationPermission = granted, locationError = if (granted) null else "Location permission denied")
        }
        if (granted) fetchLocation()
    }

    /**
     * Uses the freshest last known fix of any enabled provider; the location is optional, so a
     * missing fix only sets locationError.
     */
    @SuppressLint("MissingPermission")
    fun fetchLocation() {
        // Without permission this returns before any state change, so isLoadingLocation is never
        // left set.
        if (!_uiState.value.hasLocationPermission) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingLocation = true, locationError = null) }
            val context = getApplication<Application>()
            // Provider and geocoder calls can block, so they run on the IO dispatcher. runCatching
            // turns any exception from them, such as a SecurityException from the provider, into
            // null.
            val found = withContext(Dispatchers.IO) {
                runCatching {
                    val manager = context.getSystemService(LocationManager::class.java) ?: return@runCatching null
                    // Among the last known fixes of the enabled providers, the one with the latest
                    // timestamp wins. No provider or no fix gives null, which is reported as a
                    // location error.
                    val fix = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
                        .maxByOrNull { it.time } ?: return@runCatching null
                    @Suppress("DEPRECATION")
                    val place = runCatching {
                        Geocoder(context).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()
                            ?.let { it.locality ?: it.subAdminArea ?: it.adminArea }
                    }.getOrNull()
                    Triple(fix.latitude, fix.longitude, place)
                }.getOrNull()
            }
            _uiState.update {
                // Success stores the coordinates and place and clears locationMissingError.
                if (found == null) it.copy(isLoadingLocation = false, locationError = "Could not get your location")
                else it.copy(
                    isLoadingLocation = false, latitude = found.first, longitude = found.second,
                    locationName = found.third, locationMissingError = null
                )
            }
        }
    }

    // ── Steps ───────────────────────────────────────────────────────────────

    fun nextStep() {
        // Validation writes the step's errors into the state; an invalid step stays where it is.
        val s = _uiState.value
        if (!validateStep(s.currentStep)) return
        // The save prompt appears only the first time the guarantor step is left with a typed
        // guarantor that is not a saved selection, is not already marked for saving, and has a
        // trimmed national ID that matches no saved guarantor.
        val offerSave = s.currentStep == ApplicationStep.GUARANTOR_INFO &&
            ApplicationStep.GUARANTOR_INFO !in s.completedSteps &&
            s.selectedSavedGuarantorId == null && !s.saveGuarantorForFuture && s.guarantorName.isNotBlank() &&
            s.savedGuarantors.none { it.nationalId == s.guarantorNationalId.trim() }
        // While the prompt is open the step does not advance; onSaveGuarantorPromptResult advances
        // once the user answers.
        if (offerSave) _uiState.update { it.copy(showSaveExistingGuarantorPrompt = true) } else advance()
    }

    fun previousStep() = _uiState.update {
        // On the first step the index becomes -1, getOrNull gives null, and the step stays where
        // it is.
        it.copy(currentStep = steps.getOrNull(steps.indexOf(it.currentStep) - 1) ?: it.currentStep)
    }

    /**
     * Only steps already completed (or the current one) can be jumped to.
     */
    fun goToStep(step: ApplicationStep) = _uiState.update {
        if (step in it.completedSteps || step == it.currentStep) it.copy(currentStep = step) else it
    }

    /**
     * Marks the step being left as completed, which later lets goToStep jump back to it. On the
     * last step the next index is out of range, so the step stays REVIEW_SUBMIT and is only marked
     * complete.
     */
    private fun advance() = _uiState.update {
        it.copy(
            currentStep = steps.getOrNull(steps.indexOf(it.currentStep) + 1) ?: it.currentStep,
            completedSteps = it.completedSteps + it.currentStep
        )
    }

    /**
     * Writes the step's field errors into the state and returns whether the step is valid.
     */
    private fun validateStep(step: ApplicationStep): Boolean {
        val s = _uiState.value
        // Every step is invalid until the product has loaded, because the limits come from it.
        val product = s.loanProduct ?: return false
        return when (step) {
            ApplicationStep.LOAN_DETAILS -> {
                val amountError = amountError(s.amount, product)
                val purposeError = if (s.purpose.isBlank()) "Please state the purpose of the loan" else null
                _uiState.update { it.copy(amountError = amountError, purposeError = purposeError) }
                // durationError is not recomputed here. It holds whatever withDuration or a failed
                // calculation last set.
                amountError == null && purposeError == null && s.durationError == null
            }
            ApplicationStep.EMPLOYMENT_INFO -> {
                // Income is required only for EMPLOYED and SELF_EMPLOYED. For other statuses, an
                // entered income is still checked against the product minimum. Example: a minimum
                // of 20000 and income "15000" gives "Minimum monthly income for this loan is KES
                // 20,000" (grouping follows the default locale).
                val earning = s.employmentStatus == "EMPLOYED" || s.employmentStatus == "SELF_EMPLOYED"
                val income = s.monthlyIncome.toDoubleOrNull()
                // An employer is required only for EMPLOYED.
                val employerError = if (s.employmentStatus == "EMPLOYED" && s.employer.isBlank()) "Please enter your employer" else null
                val incomeError = when {
                    earning && (income == null || income <= 0) -> "Please enter your monthly income"
                    product.minMonthlyIncome != null && income != null && income < product.minMonthlyIncome ->
                        "Minimum monthly income for this loan is KES ${"%,.0f".format(product.minMonthlyIncome)}"
                    else -> null
                }
                _uiState.update { it.copy(employerError = employerError, monthlyIncomeError = incomeError) }
                employerError == null && incomeError == null
            }
            // A selected saved guarantor passes without checks. Otherwise the fields become
            // required when the product needs a guarantor or when the user has started typing a
            // name or phone, so a partly entered optional guarantor must be completed or cleared.
            ApplicationStep.GUARANTOR_INFO -> s.selectedSavedGuarantorId != null || applyGuarantorErrors(
                required = product.requiresGuarantor || s.guarantorName.isNotBlank() || s.guarantorPhone.isNotBlank()
            )
            // Checked against the document store, not the UI list, so it reflects the pair the
            // store holds right now.
            ApplicationStep.ID_DOCUMENTS -> userDocumentStore.hasIdPair.also { ok ->
                _uiState.update {
                    it.copy(idDocumentsError = if (ok) null else "Please upload both sides of your National ID")
                }
            }
            // Both consent and terms must be true; the message goes to the general error field.
            ApplicationStep.REVIEW_SUBMIT -> (s.consentToCredit && s.termsAccepted).also { ok ->
                if (!ok) _uiState.update { it.copy(error = "Please accept the terms and consent to the credit check") }
            }
        }
    }

    private fun applyGuarantorErrors(required: Boolean): Boolean {
        // An optional guarantor skips the checks and leaves any existing errors untouched.
        if (!required) return true
        val s = _uiState.value
        val name = if (s.guarantorName.isBlank()) "Please enter the guarantor's name" else null
        // Only digits are counted, so spaces, dashes and a leading plus are allowed: "+254 712 345
        // 678" has 12 digits and passes, while "0712" has 4 and fails.
        val phone = if (s.guarantorPhone.count { it.isDigit() } !in 9..12) "Enter a valid phone number" else null
        // The trimmed ID must be 6 to 10 digits and nothing else: "1234567" passes, "12345A7"
        // fails.
        val id = if (!s.guarantorNationalId.trim().matches(Regex("\\d{6,10}"))) "Enter a valid national ID number" else null
        val address = if (s.guarantorAddress.isBlank()) "Please enter the guarantor's address" else null
        // All four errors are written together, so fixed fields clear and the remaining errors
        // show at the same moment.
        _uiState.update {
            it.copy(guarantorNameError = name, guarantorPhoneError = phone, guarantorNationalIdError = id, guarantorAddressError = address)
        }
        return name == null && phone == null && id == null && address == null
    }

    // ── Submit ──────────────────────────────────────────────────────────────

    fun submitApplication() {
        // While a submission is running, further taps do nothing.
        if (_uiState.value.isSubmitting) return
        // Every step is checked again; the first invalid one is shown.
        steps.firstOrNull { !validateStep(it) }?.let { invalid ->
            _uiState.update { it.copy(currentStep = invalid) }
            return
        }
        // Read after validation, so this snapshot includes the errors just written. The submission
        // uses this snapshot even if the user edits fields during the upload.
        val s = _uiState.value
        val product = s.loanProduct ?: return
        val days = s.totalDurationDays
        // The server receives days rounded up to whole 30-day months, at least one: 84 days gives
        // 3, and 31 days gives 2.
        val months = maxOf(1, (days + 29) / 30)
        // The typed period count is preferred. If it is not a number, the count is derived from
        // days, e.g. 84 days weekly gives 12.
        val periods = s.displayDuration.toIntOrNull() ?: (days / unitDays(s.repaymentFrequency))
        // A status that matches no EmploymentStatus name, including an empty one, is sent as
        // EMPLOYED.
        val status = EmploymentStatus.entries.firstOrNull { it.name == s.employmentStatus } ?: EmploymentStatus.EMPLOYED
        val hasGuarantor = s.selectedSavedGuarantorId != null || s.guarantorName.isNotBlank()
        // Guarantor text fields are sent trimmed, and as null when blank or when there is no
        // guarantor at all.
        fun opt(v: String) = v.trim().takeIf { hasGuarantor && it.isNotEmpty() }

        viewModelScope.launch {
            // Previous errors are cleared when the attempt starts.
            _uiState.update { it.copy(isSubmitting = true, error = null, submissionError = null) }
            try {
                // The income proof is uploaded before the application is sent. If the upload
                // throws, the catch below reports it, and onSubmitFailure resets
                // isUploadingDocuments.
                s.proofOfIncomeUri?.let { uri ->
                    _uiState.update { it.copy(isUploadingDocuments = true) }
                    uploadIncomeProof(uri)
                    _uiState.update { it.copy(isUploadingDocuments = false) }
                }
                // Linking the referral first lets the server attach the agent to the application.
                s.appliedReferralCode?.let { code ->
                    referralRepository.createReferral(code, mapOf("source" to "loan_application", "loanProductId" to product.id))
                        .onFailure { Log.w(TAG, "Referral not created: ${it.message}") }
                }
                val result = if (editApplicationId == null) loanRepository.applyForLoan(
                    product.id, s.amount.toDouble(), months, s.purpose.trim(),
                    opt(s.guarantorName), opt(s.guarantorPhone), opt(s.guarantorRelationship), opt(s.guarantorNationalId),
                    opt(s.guarantorAddress), status, s.employer.ifBlank { null }, s.monthlyIncome.toDoubleOrNull(),
                    s.businessName.ifBlank { null }, s.businessType.ifBlank { null }, s.nextOfKinName.ifBlank { null },
                    s.nextOfKinPhone.ifBlank { null }, s.nextOfKinRelationship.ifBlank { null }, s.consentToCredit,
                    s.termsAccepted, null, s.repaymentFrequency, periods, days, s.latitude, s.longitude, s.locationName,
                    s.selectedSavedGuarantorId, s.saveGuarantorForFuture, s.guarantorNickname.ifBlank { null }
                ) else loanRepository.updateApplication(
                    editApplicationId, product.id, s.amount.toDouble(), months, s.purpose.trim(),
                    opt(s.guarantorName), opt(s.guarantorPhone), opt(s.guarantorRelationship), opt(s.guarantorNationalId),
                    opt(s.guarantorAddress), status, s.employer.ifBlank { null }, s.monthlyIncome.toDoubleOrNull(),
                    s.businessName.ifBlank { null }, s.businessType.ifBlank { null }, s.nextOfKinName.ifBlank { null },
                    s.nextOfKinPhone.ifBlank { null }, s.nextOfKinRelationship.ifBlank { null }, s.consentToCredit,
                    s.termsAccepted, null, s.repaymentFrequency, periods, days, s.latitude, s.longitude, s.locationName,
                    s.selectedSavedGuarantorId, s.saveGuarantorForFuture, s.guarantorNickname.ifBlank { null }
                )
                // Success stores the server's id and application number. Failed results and thrown
                // exceptions both go through onSubmitFailure.
                result.onSuccess { app ->
                    _uiState.update {
                        it.copy(
                            isSubmitting = false, isSuccess = true,
                            applicationId = app.id, applicationNumber = app.applicationNumber
                        )
                    }
                }.onFailure { e -> onSubmitFailure(e) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel is not reported as a
                // failed submission.
                throw e
            } catch (e: Exception) {
                onSubmitFailure(e)
            }
        }
    }

    private fun onSubmitFailure(e: Throwable) {
        // Session errors end the attempt through markSessionExpired, which also clears
        // isSubmitting.
        if (isSessionError(e)) return markSessionExpired()
        // NoInternet, Timeout and ApplicationAlreadyExists are compared as single instances, while
        // ValidationError is matched by type. A validation error with a key such as
        // "guarantorPhone" gives GUARANTOR_INFO as the affected step, and its first message
        // becomes the headline.
        val error = when (e) {
            NetworkException.NoInternet, NetworkException.Timeout ->
                SubmissionError("Connection problem", e.message.orEmpty(), isNetworkError = true)
            LoanException.ApplicationAlreadyExists ->
                SubmissionError("Application already exists", e.message.orEmpty(), isRetryable = false)
            is LoanException.ValidationError -> SubmissionError(
                title = "Please check your application",
                message = e.errors.values.firstOrNull()?.let(::readable) ?: "Some details need attention.",
                fieldErrors = e.errors.values.map(::readable),
                affectedStep = stepFor(e.errors.keys)?.name
            )
            else -> SubmissionError("Submission failed", readable(e.message ?: "Could not submit your application. Please try again."))
        }
        // isUploadingDocuments is reset too, which covers failures thrown during the upload.
        _uiState.update { it.copy(isSubmitting = false, isUploadingDocuments = false, submissionError = error) }
    }

    /**
     * Keys are tried in the set's iteration order, and the first key that maps to a step wins.
     * Within a key, "guarantor" is tested first, so "guarantorIncome" maps to GUARANTOR_INFO
     * rather than EMPLOYMENT_INFO. Matching ignores case.
     */
    private fun stepFor(fields: Set<String>): ApplicationStep? = fields.firstNotNullOfOrNull { f ->
        when {
            f.contains("guarantor", true) -> ApplicationStep.GUARANTOR_INFO
            f.contains("employ", true) || f.contains("income", true) || f.contains("business", true) ->
                ApplicationStep.EMPLOYMENT_INFO
            f.contains("amount", true) || f.contains("duration", true) || f.contains("purpose", true) ||
                f.contains("frequency", true) -> ApplicationStep.LOAN_DETAILS
            f.contains("consent", true) || f.contains("terms", true) -> ApplicationStep.REVIEW_SUBMIT
            else -> null
        }
    }

    // ── Dialogs and errors ──────────────────────────────────────────────────

    fun setShowCancelDialog(show: Boolean) = _uiState.update { it.copy(showCancelDialog = show) }
    fun clearError() = _uiState.update { it.copy(error = null) }
    fun clearSubmissionError() = _uiState.update { it.copy(submissionError = null) }

    // ── Private helpers ─────────────────────────────────────────────────────

    /**
     * Debounced: only the last change within 350 ms is calculated, with the state at that time.
     */
    private fun scheduleCalculation() {
        // Cancelling the previous job restarts the 350 ms wait, so rapid typing sends a single
        // request.
        calculationJob?.cancel()
        calculationJob = viewModelScope.launch {
            delay(350L)
            // The state is read after the delay, so the request uses the latest values, not those
            // of the call that scheduled it.
            val s = _uiState.value
            val product = s.loanProduct ?: return@launch
            val amount = s.amount.toDoubleOrNull() ?: return@launch
            // Skipped while a field error stands, so the previous calculation stays on screen.
            if (s.amountError != null || s.durationError != null) return@launch
            loanRepository.calculateLoan(product.id, amount, s.totalDurationDays, s.repaymentFrequency, s.generateSchedule)
                .onSuccess { calc -> _uiState.update { it.copy(calculation = calc) } }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    // Server messages that arrive as JSON are reduced to their "message" text
                    // before being shown.
                    val msg = readable(e.message ?: "Could not calculate the loan")
                    _uiState.update {
                        // A message mentioning "amount" goes to amountError; anything else goes to
                        // durationError, and the calculation is removed either way. A
                        // durationError set here also skips later calculations until withDuration
                        // recomputes it.
                        if (msg.contains("amount", true)) it.copy(calculation = null, amountError = msg)
                        else it.copy(calculation = null, durationError = msg)
                    }
                }
        }
    }

    /**
     * Clears both loading flags so the screen leaves its loading state and shows the error.
     */
    private fun onLoadFailure(e: Throwable, fallback: String) {
        if (isSessionError(e)) return markSessionExpired()
        _uiState.update { it.copy(isLoading = false, isInitialLoading = false, error = e.message ?: fallback) }
    }

    private fun onActionFailure(e: Throwable, fallback: String) {
        // Used for actions taken after loading, so the loading flags are left alone.
        if (isSessionError(e)) markSessionExpired() else _uiState.update { it.copy(error = e.message ?: fallback) }
    }

    /**
     * Compared by equality, so only those exact instances count as session errors.
     */
    private fun isSessionError(e: Throwable) = e == AuthException.SessionExpired || e == AuthException.Unauthenticated

    /**
     * Also stops loading and submitting, so no progress indicator stays up while the UI handles
     * the expiry.
     */
    private fun markSessionExpired() = _uiState.update {
        it.copy(isLoading = false, isInitialLoading = false, isSubmitting = false, sessionExpired = true)
    }

    /**
     * A null guarantor clears every guarantor field and its error; useManualGuarantorEntry does
     * this when leaving a saved selection.
     */
    private fun ApplyLoanUiState.withGuarantor(g: SavedGuarantor?) = copy(
        guarantorName = g?.name.orEmpty(), guarantorPhone = g?.phone.orEmpty(),
        guarantorNationalId = g?.nationalId.orEmpty(), guarantorRelationship = g?.relationship.orEmpty(),
        guarantorAddress = g?.address.orEmpty(), guarantorEmail = g?.email.orEmpty(),
        guarantorNameError = null, guarantorPhoneError = null, guarantorNationalIdError = null, guarantorAddressError = null
    )

    /** [days] rounded down to whole periods of [frequency] (one at least), set as the duration. */
    private fun ApplyLoanUiState.withWholePeriods(days: Int, frequency: RepaymentFrequency) =
        withDuration((days / unitDays(frequency)).coerceAtLeast(1) * unitDays(frequency), frequency)

    /**
     * Sets the duration to [days] under [frequency]. Beyond the product maximum (or under one day)
     * is an error; under the product minimum only warns, as the server accepts it.
     */
    private fun ApplyLoanUiState.withDuration(
        days: Int,
        frequency: RepaymentFrequency = repaymentFrequency,
        display: String = (days / unitDays(frequency)).coerceAtLeast(1).toString()
    ): ApplyLoanUiState {
        // Limits use 30-day months: a 12-month maximum allows up to 360 days, and 361 is an error.
        val maxDays = (loanProduct?.maxDurationMonths ?: 0) * 30
        // Warning example: a 3-month minimum with 60 days gives a warning but no error, so the
        // step can still be passed.
        val minMonths = loanProduct?.minDurationMonths ?: 0
        return copy(
            totalDurationDays = days, displayDuration = display, repaymentFrequency = frequency,
            durationError = if (days < 1 || days > maxDays) "Duration must be between 1 and $maxDays days" else null,
            durationWarning = if (days in 1 until minMonths * 30) {
                "Shorter than this product's usual minimum of $minMonths month(s)"
            } else null
        )
    }

    private fun amountError(text: String, product: LoanProduct?): String? {
        // Unparsable text, including an empty field, is an error even before the product loads.
        // Both bounds are inclusive, so exactly minAmount and maxAmount pass. Example: 999.5
        // against a minimum of 1000 gives "Minimum is KES 1,000" (grouping follows the default
        // locale).
        val amount = text.toDoubleOrNull() ?: return "Please enter a valid amount"
        product ?: return null
        return when {
            amount < product.minAmount -> "Minimum is KES ${"%,.0f".format(product.minAmount)}"
            amount > product.maxAmount -> "Maximum is KES ${"%,.0f".format(product.maxAmount)}"
            else -> null
        }
    }

    private companion object {
        const val TAG = "ApplyLoanViewModel"

        /**
         * Used only while building the initial state; later permission changes come through the
         * result callbacks.
         */
        fun granted(app: Application, permission: String) =
            ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

        /**
         * Period lengths in days. A month is always 30 days, the same length used for product
         * limits and for the months sent on submit.
         */
        fun unitDays(frequency: RepaymentFrequency) = when (frequency) {
            RepaymentFrequency.DAILY -> 1
            RepaymentFrequency.WEEKLY -> 7
            RepaymentFrequency.MONTHLY -> 30
        }

        /** Error bodies can arrive as raw JSON; their "message" is shown instead. */
        fun readable(raw: String): String =
            runCatching { JSONObject(raw.substring(raw.indexOf('{'))).getString("message") }.getOrDefault(raw)

        /** 5000.0 gives "5000"; 5000.5 stays "5000.5". */
        fun plain(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    }
}
