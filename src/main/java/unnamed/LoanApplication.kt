package unnamed

import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus

/**
 * Uses the approved figure only when status is APPROVED or DISBURSED and it is set; e.g. requested
 * 10000, approved 8000 gives 8000. amountLabel and shouldShowFinancialBreakdown apply the same
 * test, so keep them in step.
 */
val LoanApplication.displayAmount: Double
    get() =
        if (status in listOf(LoanApplicationStatus.APPROVED, LoanApplicationStatus.DISBURSED) &&
            approvedAmount != null
        ) {
            approvedAmount!!
        } else {
            requestedAmount
        }

val LoanApplication.amountWasAdjusted: Boolean
    get() =
        approvedAmount != null &&
                approvedAmount != requestedAmount &&
                status in listOf(LoanApplicationStatus.APPROVED, LoanApplicationStatus.DISBURSED)

val LoanApplication.amountLabel: String
    get() =
        if (status in listOf(LoanApplicationStatus.APPROVED, LoanApplicationStatus.DISBURSED) &&
            approvedAmount != null
        ) {
            "Approved Amount"
        } else {
            "Requested Amount"
        }

val LoanApplication.shouldShowFinancialBreakdown: Boolean
    get() = status in listOf(LoanApplicationStatus.APPROVED, LoanApplicationStatus.DISBURSED) &&
            approvedAmount != null

/**
 * Returns true if an application is still in a state where document upload
 * is relevant AND has no documents uploaded.
 */
val LoanApplication.needsDocumentUpload: Boolean
    get() {
        // Matched on the enum constant name, so renaming a constant silently drops it from this
        // set.
        val actionableStatuses = setOf("SUBMITTED", "UNDER_REVIEW", "DOCUMENTS_PENDING")
        return status.name in actionableStatuses && documents.isEmpty()
    }

/**
 * Returns a human-readable list of which required documents are still missing.
 */
val LoanApplication.missingDocumentTypes: List<String>
    get() {
        val uploaded = documents.map { it.type }
        return buildList {
            // Only these three types are checked; other uploaded types never shorten the list.
            if ("NATIONAL_ID_FRONT" !in uploaded) add("National ID (Front)")
            if ("NATIONAL_ID_BACK" !in uploaded) add("National ID (Back)")
            if ("PROOF_OF_INCOME" !in uploaded) add("Proof of Income / Bank Statement")
        }
    }
