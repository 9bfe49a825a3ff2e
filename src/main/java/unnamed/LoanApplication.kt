package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.loans.GuarantorInfo
import com.example.okoamkenya.model.loans.VerificationStatus
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Equality and copy cover every constructor field, including the nested product, users and
 * document list, so two instances compare equal only if all of these match.
 */
data class LoanApplication(
    val id: String,
    val applicationNumber: String,
    val userId: String,
    val loanId: String? = null,                    // Loan instance
    val loanProductId: Int,                        // Which product they applied for
    val loanProduct: LoanProduct?,

    // ========== APPLICATION DETAILS ==========
    val requestedAmount: Double,
    val durationMonths: Int,                    // Duration in MONTHS
    val status: LoanApplicationStatus,
    val purpose: String,

    // ========== EMPLOYMENT INFORMATION ==========
    val employmentStatus: EmploymentStatus? = null,
    val employer: String? = null,                // Employer name
    val monthlyIncome: Double? = null,            // Monthly income
    val businessName: String? = null,
    val businessType: String? = null,

    // ========== GUARANTOR INFORMATION ==========
    val guarantor: GuarantorInfo? = null,       // Full guarantor info object
    val guarantorName: String? = null,           // Guarantor full name
    val guarantorPhone: String? = null,          // Guarantor phone
    val guarantorRelationship: String? = null,   // Relationship to user

    // NEXT OF KIN INFORMATION
    val nextOfKinName: String? = null,           // Next of kin full name
    val nextOfKinPhone: String? = null,          // Next of kin phone
    val nextOfKinRelationship: String? = null,   // Relationship to user

    val documents: List<DocumentRecord> = emptyList(),

    // ========== VERIFICATION RESULTS ==========
    val idVerification: IDResult? = null,
    val creditCheck: CreditCheckResult? = null,
    val documentVerificationStatus: VerificationStatus? = null,
    val guarantorVerificationStatus: VerificationStatus? = null,

    // ========== CONSENT & CONFIRMATION ==========
    val consentToCredit: Boolean = false,
    val termsAccepted: Boolean = false,
    val consentDate: String? = null,
    val ipAddress: String? = null,

    // ========== ASSESSMENT & RISK ==========
    val riskScore: Int? = null,
    val riskCategory: String? = null,
    val riskFactors: List<String>? = null,

    // ========== REVIEW ==========
    val reviewedBy: String? = null,              // ID of the reviewer
    val reviewedAt: String? = null,              // Date reviewed
    val reviewNotes: String? = null,             // Reviewer notes

    // ========== DECISION ==========
    val rejectionReason: String? = null,
    val approvedAmount: Double? = null,
    val disbursedAt: String? = null,             // Disbursement date
    val disbursementReference: String? = null,   // Disbursement reference
    val disbursementMethod: String? = null,      // Disbursement method

    // ========== METADATA ==========
    val additionalNotes: String? = null,
    val createdAt: String,
    val updatedAt: String? = null,

    // ========== AGENT REVIEW FIELDS ==========
    val agentId: String? = null,                   // Assigned agent
    val agentReviewStatus: String? = null,
    val agentReviewedAt: String? = null,           // Date agent reviewed
    val agentReviewNotes: String? = null,          // Agent's notes
    val agentRiskScore: Int? = null,               // Agent's own risk assessment
    val agentRiskCategory: String? = null,         // Agent's risk category
    val agentRecommendations: List<String>? = null, // Actionable recommendations
    val commissionEligible: Boolean = true,        // Eligible for commission
    val commissionNotes: String? = null,           // Commission-related notes

    // ========== RELATIONSHIPS ==========
    val user: User? = null,                        // Borrower
    val agent: User? = null,                       // Agent

    // ========== REPAYMENT CONFIGURATION ==========
    val repaymentFrequency: RepaymentFrequency? = null, // Repayment frequency

    // ========== APPROVAL CONSENT FIELDS ==========
    val approvalConsentStatus: ApprovalConsentStatus = ApprovalConsentStatus.PENDING,
    val approvalConsentRequestedAt: String? = null,      // When user was asked for consent
    val approvalConsentGivenAt: String? = null,          // When user accepted payment details
    val approvalConsentExpiresAt: String? = null,        // When consent window expires
    val approvalConsentToken: String? = null,            // Token for consent acceptance
    val userConsentNotes: String? = null,                // Optional notes from user when accepting

    // ========== GRACE PERIOD & EXTENSION FIELDS ==========
    val acceptedInGracePeriod: Boolean? = false,         // Whether user accepted in the grace period
    val consentExtensionCount: Int? = 0,                 // Number of times consent deadline has been extended
    val lastConsentExtensionAt: String? = null,          // When consent was last extended

    // ========== DISBURSEMENT APPROVAL ==========
    val disbursementApprovalStatus: DisbursementApprovalStatus = DisbursementApprovalStatus.NOT_REQUIRED,
    val disbursementApprovedBy: String? = null,          // ID of admin who approved disbursement
    val disbursementApprovedAt: String? = null,          // When disbursement was approved
    val disbursementRejectionReason: String? = null,     // Reason for disbursement rejection
    val disbursementRejectedAt: String? = null,          // When disbursement was rejected

    // ========== GPS LOCATION TRACKING ==========
    val latitude: Double? = null,                        // GPS latitude coordinate
    val longitude: Double? = null,                       // GPS longitude coordinate
    val locationName: String? = null                     // Human-readable location name
) {
    // ========== HELPER PROPERTIES ==========
    val statusText: String
        get() = when (status) {
            // This when is used as a value with no else, so a new status fails to compile until it
            // gets a label here.
            LoanApplicationStatus.DRAFT -> "Draft"
            LoanApplicationStatus.SUBMITTED -> "Submitted"
            LoanApplicationStatus.UNDER_REVIEW -> "Under Review"
            LoanApplicationStatus.DOCUMENTS_PENDING -> "Documents Pending"
            LoanApplicationStatus.DOCUMENTS_VERIFIED -> "Documents Verified"
            LoanApplicationStatus.APPROVED -> "Approved"
            LoanApplicationStatus.REJECTED -> "Rejected"
            LoanApplicationStatus.DISBURSED -> "Disbursed"
            LoanApplicationStatus.CANCELLED -> "Cancelled"
            LoanApplicationStatus.CLOSED -> "Closed"
            LoanApplicationStatus.AGENT_REVIEW -> "Under Agent Review"
            LoanApplicationStatus.AGENT_APPROVED -> "Agent Approved"
            LoanApplicationStatus.AGENT_REJECTED -> "Agent Rejected"
        }

    val statusColor: Color
        // Reading this outside a composable fails to compile because the colours come from the
        // theme. DRAFT and CLOSED fall through to the secondary text colour.
        @Composable get() = when (status) {
            LoanApplicationStatus.SUBMITTED,
            LoanApplicationStatus.UNDER_REVIEW,
            LoanApplicationStatus.DOCUMENTS_PENDING,
            LoanApplicationStatus.AGENT_REVIEW -> OkoaMkenyaTheme.colors.warning

            // DOCUMENTS_VERIFIED shares the success colour with APPROVED even though no final
            // decision has been made yet.
            LoanApplicationStatus.DOCUMENTS_VERIFIED,
            LoanApplicationStatus.APPROVED,
            LoanApplicationStatus.DISBURSED,
            LoanApplicationStatus.AGENT_APPROVED -> OkoaMkenyaTheme.colors.success

            // CANCELLED is shown with the same colour as rejection states.
            LoanApplicationStatus.REJECTED,
            LoanApplicationStatus.CANCELLED,
            LoanApplicationStatus.AGENT_REJECTED -> OkoaMkenyaTheme.colors.error

            else -> OkoaMkenyaTheme.colors.textSecondary
        }

    // Counts records only, not distinct types or verification state. For example, with a guarantor
    // the requirement is 3, so any three records pass, even three of the same type. The isNotEmpty
    // check never changes the result, because the requirement is at least 2.
    val isDocumentsComplete: Boolean
        get() = documents.isNotEmpty() && documents.size >= requiredDocumentCount

    // The guarantor check is skipped only when the guarantor object is null; guarantorName and the
    // other flat guarantor fields do not count. A null idVerification makes this false. The credit
    // check and risk fields are not considered.
    val allVerificationsComplete: Boolean
        get() = documentVerificationStatus == VerificationStatus.VERIFIED &&
                (guarantor == null || guarantorVerificationStatus == VerificationStatus.VERIFIED) &&
                idVerification?.verified == true

    // ========== DOCUMENT HELPER METHODS ==========

    /**
     * Get a specific document by type
     */
    fun getDocument(type: DocumentType): DocumentRecord? {
        // Matches the enum constant's name against the stored type string, so a record whose type
        // is spelled differently is never found. When several records share a type, the first one
        // in list order wins.
        return documents.find { it.type == type.name }
    }

    /**
     * Check if a document of the specified type exists
     */
    fun hasDocument(type: DocumentType): Boolean {
        // Uses the same name-string match as getDocument, so the two always agree on whether a
        // type is present.
        return documents.any { it.type == type.name }
    }

    /**
     * Get verification status for a specific document type
     */
    fun getDocumentVerificationStatus(type: DocumentType): VerificationStatus? {
        // Returns null when no record of this type exists, and otherwise the first matching
        // record's status.
        return getDocument(type)?.verificationStatus
    }

    // ========== PRIVATE HELPER METHODS ==========
    // Two base documents, plus one more when there is a guarantor
    private val requiredDocumentCount: Int
        get() = 2 +
                (if (guarantor != null) 1 else 0)
}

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
            approvedAmount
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
