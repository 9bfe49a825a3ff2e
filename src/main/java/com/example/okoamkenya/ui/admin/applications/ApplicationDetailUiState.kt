package com.example.okoamkenya.ui.admin.applications

import com.example.okoamkenya.model.disbursement.DisbursementStatusResponse
import com.example.okoamkenya.model.disbursement.ReapprovalFormData
import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import com.example.okoamkenya.model.loans.review.ReviewReadiness

import unnamed.LoanApplication

/**
 * The defaults describe the screen before anything has loaded: isLoading is true,
 * application is null, every dialog is hidden and every error is null. Each action keeps its own
 * dialog flag, in-progress flag and error, so copy() can update one action's fields and leave the
 * others as they were.
 */
data class ApplicationDetailUiState(
    val isLoading: Boolean = true,
    val application: LoanApplication? = null,
    val reviewReadiness: ReviewReadiness? = null,
    val disbursementStatus: DisbursementStatusResponse? = null,
    val documents: List<UserDocumentRecord> = emptyList(),
    val missingDocuments: List<String> = emptyList(),
    val viewerDocument: MergedDocumentRecord? = null,
    val viewerUrl: String? = null,
    val isDocumentLoading: Boolean = false,
    
    val showReviewDialog: Boolean = false,
    val isSubmittingReview: Boolean = false,
    val errorMessage: String? = null,
    
    val showReapprovalDialog: Boolean = false,
    val isReapprovalSubmitting: Boolean = false,
    val reapprovalFormData: ReapprovalFormData = ReapprovalFormData(),
    val reapprovalError: String? = null,
    
    val showResetStatusDialog: Boolean = false,
    val isResetting: Boolean = false,
    val resetError: String? = null,
    
    val showDisbursementMethodDialog: Boolean = false,
    val showConfirmManualDialog: Boolean = false,
    val isConfirmingManual: Boolean = false,
    val manualConfirmError: String? = null,
    val isProcessingDisbursement: Boolean = false,
    
    val snackbarMessage: String? = null,
    val error: AdminDetailError? = null,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
