package com.example.okoamkenya.ui.admin.applications

import com.example.okoamkenya.model.disbursement.DisbursementStatusResponse
import com.example.okoamkenya.model.disbursement.ReapprovalFormData
import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import com.example.okoamkenya.model.loans.review.ReviewReadiness

import unnamed.LoanApplication

/**
 * The defaults describe the screen before anything has loaded: isInitialLoading is true,
 * application is null, every dialog is hidden and every error is null. Each action keeps its own
 * dialog flag, in-progress flag and error, so copy() can update one action's fields and leave the
 * others as they were.
 */
data class ApplicationDetailUiState(
    val isInitialLoading: Boolean = true,
    val application: LoanApplication? = null,
    val reviewReadiness: ReviewReadiness? = null,
    val disbursementStatus: com.example.okoamkenya.model.disbursement.DisbursementStatusResponse? = null,
    val userLevelDocuments: List<UserDocumentRecord> = emptyList(),
    val missingDocumentTypes: List<String> = emptyList(),
    val documentToView: MergedDocumentRecord? = null,
    val documentSignedUrl: String? = null,
    val isLoadingDocument: Boolean = false,
    
    val showReviewDialog: Boolean = false,
    val isReviewing: Boolean = false,
    val reviewError: String? = null,
    
    val showReapprovalDialog: Boolean = false,
    val isReapproving: Boolean = false,
    val reapprovalFormData: ReapprovalFormData = ReapprovalFormData(),
    val reapprovalError: String? = null,
    
    val showResetStatusDialog: Boolean = false,
    val isResettingStatus: Boolean = false,
    val resetStatusError: String? = null,
    
    val showDisbursementMethodDialog: Boolean = false,
    val showConfirmManualDialog: Boolean = false,
    val isConfirmingManual: Boolean = false,
    val confirmManualError: String? = null,
    val isDisbursing: Boolean = false,
    
    val snackbarMessage: String? = null,
    val screenError: AdminDetailError? = null,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
