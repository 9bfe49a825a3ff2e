package com.example.okoamkenya.ui.loans.applications

import android.net.Uri
import android.util.Log

import com.example.okoamkenya.data.UserDocumentType

/**
 * Uploads the borrower's income proof as a PROOF_OF_INCOME document via userDocumentStore.
 * A failure is only logged and does not abort the caller.
 */
internal suspend fun ApplyLoanViewModel.uploadIncomeProof(uri: Uri) {
    val result = userDocumentStore.upload(uri, UserDocumentType.PROOF_OF_INCOME)
    // A success gives null here, so nothing is logged; only the error message is logged, not its
    // stack trace.
    result.exceptionOrNull()?.let { err ->
        Log.w("ApplyLoanViewModel", "Income proof upload failed: ${err.message}")
    }
}
