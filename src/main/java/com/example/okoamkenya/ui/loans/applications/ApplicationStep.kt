/*
 * Lists application steps; ordinal order puts ID_DOCUMENTS last, after REVIEW_SUBMIT.
 */
package com.example.okoamkenya.ui.loans.applications

enum class ApplicationStep {
    LOAN_DETAILS, EMPLOYMENT_INFO, GUARANTOR_INFO, REVIEW_SUBMIT, ID_DOCUMENTS
}
