package com.example.okoamkenya.ui.loans.applications

import com.example.okoamkenya.model.loans.Loan
import unnamed.DocumentRecord
import unnamed.LoanApplication

/**
 * Defaults describe the first frame: isInitialLoading is true, while application, loan, errors and
 * the viewed document stay null until set.
 */
data class ApplicationDetailsUiState(
    val application: LoanApplication? = null,
    val loan: Loan? = null,

    val isInitialLoading: Boolean = true,
    val isLoadingLoan: Boolean = false,
    val isLoadingDocument: Boolean = false,
    val isCancelling: Boolean = false,
    val documentToView: DocumentRecord? = null,
    val documentSignedUrl: String? = null,


    val screenError: AppDetailError? = null,
    val snackbarMessage: String? = null,
    val loanLoadError: String? = null,

    val sessionExpired: Boolean = false,
    val userName: String = ""
)
