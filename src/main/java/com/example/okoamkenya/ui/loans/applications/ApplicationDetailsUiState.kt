package com.example.okoamkenya.ui.loans.applications

import com.example.okoamkenya.model.loans.Loan
import unnamed.DocumentRecord
import unnamed.LoanApplication

/**
 * Defaults describe the first frame: isLoading is true, while application, loan, errors and
 * the viewed document stay null until set.
 */
data class ApplicationDetailsUiState(
    val application: LoanApplication? = null,
    val loan: Loan? = null,

    val isLoading: Boolean = true,
    val isLoanLoading: Boolean = false,
    val isDocumentLoading: Boolean = false,
    val isCancelling: Boolean = false,
    val selectedDocument: DocumentRecord? = null,
    val documentUrl: String? = null,


    val error: AppDetailError? = null,
    val snackbarMessage: String? = null,
    val loanMessage: String? = null,

    val sessionExpired: Boolean = false,
    val firstName: String = ""
)
