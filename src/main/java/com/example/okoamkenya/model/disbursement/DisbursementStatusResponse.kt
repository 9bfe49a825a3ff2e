/*
 * Holds a loan's disbursement state: existence flags, retry and reset permissions, a nullable
 * status, latest record and issue, and all summaries.
 */
package com.example.okoamkenya.model.disbursement

data class DisbursementStatusResponse(
    val hasLoan: Boolean,
    val hasDisbursement: Boolean,
    val disbursementStatus: String?,
    val latestDisbursement: DisbursementInfo?,
    val canRetry: Boolean,
    val canReset: Boolean,
    val statusIssue: String?,
    val allDisbursements: List<DisbursementSummary>
)
