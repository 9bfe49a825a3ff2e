/*
 * Lists the filter choices for admin loan applications, each pairing a display label with the
 * LoanApplicationStatus it stands for.
 */
package com.example.okoamkenya.ui.admin.applications

import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus

enum class ApplicationFilter(val displayName: String, val status: LoanApplicationStatus? = null) {
    /**
     * ALL is the only entry whose status is null, so it names no single status.
     */
    ALL("All", null),
    SUBMITTED("Submitted", LoanApplicationStatus.SUBMITTED),
    UNDER_REVIEW("Under Review", LoanApplicationStatus.UNDER_REVIEW),
    AGENT_APPROVED("Agent Approved", LoanApplicationStatus.AGENT_APPROVED),
    APPROVED("Approved", LoanApplicationStatus.APPROVED),
    REJECTED("Rejected", LoanApplicationStatus.REJECTED),
    DISBURSED("Disbursed", LoanApplicationStatus.DISBURSED)
}
