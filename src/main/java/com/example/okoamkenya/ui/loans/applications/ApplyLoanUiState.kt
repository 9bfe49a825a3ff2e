/*
 * Holds, as one immutable value, everything a multi-step loan application screen shows: the chosen
 * product, the current step, referral-code checks, and the loan, employment, guarantor,
 * next-of-kin and document inputs. It also covers location data and submission results. Being a
 * Kotlin data class, it changes only by building a new instance, such as with copy(), and its
 * equality and copy cover every property declared in the constructor. Most inputs sit beside a
 * nullable error or warning string, and separate flags track work in progress such as referral
 * validation, document uploads, location lookup, guarantor loading and submission.
 */
package com.example.okoamkenya.ui.loans.applications

import android.net.Uri
import com.example.okoamkenya.model.loans.LoanCalculation
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.DocumentUpload
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.model.users.guarantors.SavedGuarantor

/**
 * A fresh instance starts on the LOAN_DETAILS step with isLoading and isInitialLoading both true
 * and isSubmitting false, so the default state reads as still loading rather than ready. Numeric
 * inputs such as amount, monthlyIncome and guarantorIncome are Strings, so partial or invalid text
 * can be held exactly as typed. totalDurationDays is an Int kept beside a separate displayDuration
 * text. completedSteps is a Set, so marking a step done twice leaves one entry. Nullable values
 * such as latitude, longitude, applicationId and the pending document types stay null until set,
 * and list fields start empty rather than null.
 */
data class ApplyLoanUiState(
    val loanProduct: LoanProduct? = null,
    val currentStep: ApplicationStep = ApplicationStep.LOAN_DETAILS,
    val needsReferralCode: Boolean = false,
    val hasReferralCode: Boolean = false,
    val appliedReferralCode: String? = null,
    val referralAgentName: String? = null,
    val isValidatingReferral: Boolean = false,
    val referralValidationError: String? = null,

    // Loan Details
    val amount: String = "",
    val totalDurationDays: Int = 0,
    val displayDuration: String = "",
    val repaymentFrequency: RepaymentFrequency = RepaymentFrequency.MONTHLY,
    val purpose: String = "",
    val amountError: String? = null,
    val durationError: String? = null,
    val durationWarning: String? = null,
    val purposeError: String? = null,

    // Employment Details
    val employmentStatus: String = "EMPLOYED",
    val employer: String = "",
    val monthlyIncome: String = "",
    val businessName: String = "",
    val businessType: String = "",
    val employerError: String? = null,
    val monthlyIncomeError: String? = null,

    // Guarantor
    val guarantorName: String = "",
    val guarantorPhone: String = "",
    val guarantorNationalId: String = "",
    val guarantorRelationship: String = "",
    val guarantorAddress: String = "",
    val guarantorEmail: String = "",
    val guarantorEmployer: String = "",
    val guarantorIncome: String = "",
    val guarantorNameError: String? = null,
    val guarantorPhoneError: String? = null,
    val guarantorNationalIdError: String? = null,
    val guarantorAddressError: String? = null,

    // Documents
    val uploadedDocuments: List<DocumentUpload> = emptyList(),
    val documentsError: String? = null,

    // Terms
    val consentToCredit: Boolean = false,
    val termsAccepted: Boolean = false,

    // Next of Kin
    val nextOfKinName: String = "",
    val nextOfKinPhone: String = "",
    val nextOfKinRelationship: String = "",

    // General
    val isLoading: Boolean = true,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val sessionExpired: Boolean = false,
    val applicationId: String? = null,
    val applicationNumber: String? = null,
    val calculation: LoanCalculation? = null,
    val completedSteps: Set<ApplicationStep> = emptySet(),
    val userName: String = "",
    val generateSchedule: Boolean = false,
    val submissionError: SubmissionError? = null,

    // Dialog states
    val showCancelDialog: Boolean = false,

    // Document states
    val uploadedUserDocs: List<String> = emptyList(),
    val proofOfIncomeUri: Uri? = null,
    val proofOfIncomeFileName: String? = null,
    val idDocumentsError: String? = null,
    val isUploadingDocuments: Boolean = false,
    val pendingDocumentType: DocumentType? = null,
    val pendingCameraDocType: DocumentType? = null,
    val navigateToCameraDocType: DocumentType? = null,
    val hasExistingIdDocuments: Boolean = false,
    val hasCameraPermission: Boolean = false,

    // Location/GPS
    val locationName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isLoadingLocation: Boolean = false,
    val locationError: String? = null,
    val hasLocationPermission: Boolean = false,
    val locationMissingError: String? = null,

    // Saved guarantors
    val savedGuarantors: List<SavedGuarantor> = emptyList(),
    val selectedSavedGuarantorId: String? = null,
    val isLoadingGuarantors: Boolean = false,
    val saveGuarantorForFuture: Boolean = false,
    val guarantorNickname: String = "",
    val useManualGuarantorEntry: Boolean = false,
    val showSaveExistingGuarantorPrompt: Boolean = false,

    // Employment prefill tracking
    val employmentPrefilled: Boolean = false,
    val employmentChangedFromProfile: Boolean = false,

    // Edit mode
    val editingGuarantorId: String? = null,
    val isEditingGuarantor: Boolean = false,

    // Where the prefilled employment details came from
    val employmentSource: EmploymentSource = EmploymentSource.NONE,

    // True while the initial data is loading
    val isInitialLoading: Boolean = true,

    // True while the application is being submitted
    val isSubmitting: Boolean = false,

    // Whether the referral check has been done
    val referralCheckDone: Boolean = false
)
