package com.example.okoamkenya.data

import com.example.okoamkenya.model.disbursement.DisbursementApprovalResponse
import com.example.okoamkenya.model.disbursement.DisbursementRejectionResponse
import com.example.okoamkenya.model.disbursement.DisbursementStatusResponse
import com.example.okoamkenya.model.disbursement.PendingDisbursementApplication
import com.example.okoamkenya.model.disbursement.ReapprovalResponse
import com.example.okoamkenya.model.disbursement.ResetStatusResponse
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.loans.InterestRateType
import com.example.okoamkenya.model.loans.Loan
import com.example.okoamkenya.model.loans.LoanCalculation
import com.example.okoamkenya.model.loans.LoanStats
import com.example.okoamkenya.model.loans.applications.ApplicationStats
import com.example.okoamkenya.model.loans.applications.ApprovalNotification
import com.example.okoamkenya.model.loans.applications.ConsentResponseResult
import com.example.okoamkenya.model.loans.applications.ExtensionResponse
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.model.loans.review.ReviewReadiness
import unnamed.DocumentRecord
import unnamed.LoanApplication

/**
 * Unified LoanApplication Repository Interface
 *
 * - All application and loan operations are defined here
 * - All loan product operations are defined here
 * - Both borrowers and admins use this interface
 */
interface AdminLoanRepository {

    // ============ Loan Product Operations ============

    // Get all active loan products
    suspend fun getLoanProducts(): Result<List<LoanProduct>>

    // Get a specific loan product by ID
    suspend fun getLoanProduct(id: Int): Result<LoanProduct>

    // Calculate loan details for a given product and parameters
    suspend fun calculateLoan(
        productId: Int,
        amount: Double,
        duration: Int,
        repaymentPeriod: RepaymentFrequency? = null,
        generateSchedule: Boolean = false
    ): Result<LoanCalculation>
    // Returns all loan products (for admin panel)
    suspend fun getAllLoanProducts(includeInactive: Boolean = false): Result<List<LoanProduct>>

    // Create a new loan product
    suspend fun createLoanProduct(
        name: String,
        description: String,
        shortDescription: String?,
        minAmount: Double,
        maxAmount: Double,
        interestRate: Double,
        interestFeeFlat: Double?,
        interestRatePeriod: InterestRatePeriod,
        repaymentFrequency: RepaymentFrequency,
        interestRateType: InterestRateType,
        minDurationMonths: Int,
        maxDurationMonths: Int,
        processingFeePercentage: Double?,
        processingFeeFlat: Double?,
        requirements: List<String>?,
        features: List<String>?,
        benefits: List<String>?,
        requiresCollateral: Boolean,
        requiresGuarantor: Boolean,
        iconName: String
    ): Result<LoanProduct>

    // Update an existing loan product
    suspend fun updateLoanProduct(
        id: Int,
        name: String,
        description: String,
        shortDescription: String?,
        minAmount: Double?,
        maxAmount: Double?,
        interestRate: Double?,
        interestFeeFlat: Double?,
        interestRatePeriod: InterestRatePeriod?,
        repaymentFrequency: RepaymentFrequency?,
        interestRateType: InterestRateType?,
        minDurationMonths: Int?,
        maxDurationMonths: Int?,
        processingFeePercentage: Double?,
        processingFeeFlat: Double?,
        requirements: List<String>?,
        features: List<String>?,
        benefits: List<String>?,
        requiresCollateral: Boolean?,
        requiresGuarantor: Boolean?,
        iconName: String
    ): Result<LoanProduct>

    // Delete a loan product
    suspend fun deleteLoanProduct(id: Int): Result<Unit>


    // ============ Borrower/Customer Operations ============

    // Get current user's applications
    suspend fun getMyApplications(): Result<List<LoanApplication>>

    // Get single application by ID
    suspend fun getApplication(id: String): Result<LoanApplication>

    // Re-approve an application, optionally retrying notifications and disbursement
    suspend fun reapproveApplication(
        id: String,
        retryNotifications: Boolean,
        retryDisbursement: Boolean,
        notes: String?
    ): Result<ReapprovalResponse>
    // Complete application with all fields
    suspend fun updateApplication(
        applicationId: String,
        productId: Int,
        amount: Double,
        months: Int,
        purpose: String,
        guarantorName: String? = null,
        guarantorPhone: String? = null,
        guarantorRelationship: String? = null,
        guarantorNationalId: String? = null,
        guarantorAddress: String? = null,
        employmentStatus: EmploymentStatus,
        employer: String? = null,
        monthlyIncome: Double? = null,
        businessName: String? = null,
        businessType: String? = null,
        nextOfKinName: String? = null,
        nextOfKinPhone: String? = null,
        nextOfKinRelationship: String? = null,
        consentToCredit: Boolean,
        termsAccepted: Boolean,
        additionalNotes: String? = null,
        repaymentFrequency: RepaymentFrequency? = null,
        userSelectedDurationValue: Int,
        totalDurationDays: Int,
        // Location fields (optional)
        latitude: Double? = null,
        longitude: Double? = null,
        locationName: String? = null,
        // Save guarantor fields
        savedGuarantorId: String? = null,
        saveGuarantorForFuture: Boolean = false,
        guarantorNickname: String? = null // Nickname for saved guarantor
    ): Result<LoanApplication>

    // Apply for loan with all repayment fields
    suspend fun applyForLoan(
        productId: Int,
        amount: Double,
        months: Int,
        purpose: String,
        guarantorName: String? = null,
        guarantorPhone: String? = null,
        guarantorRelationship: String? = null,
        guarantorNationalId: String? = null,
        guarantorAddress: String? = null,
        employmentStatus: EmploymentStatus,
        employer: String? = null,
        monthlyIncome: Double? = null,
        businessName: String? = null,
        businessType: String? = null,
        nextOfKinName: String? = null,
        nextOfKinPhone: String? = null,
        nextOfKinRelationship: String? = null,
        consentToCredit: Boolean,
        termsAccepted: Boolean,
        additionalNotes: String? = null,
        repaymentFrequency: RepaymentFrequency? = null,
        userSelectedDurationValue: Int,
        totalDurationDays: Int,
        // Location fields (optional)
        latitude: Double? = null,
        longitude: Double? = null,
        locationName: String? = null,
        // Save guarantor fields
        savedGuarantorId: String? = null,
        saveGuarantorForFuture: Boolean = false,
        guarantorNickname: String? = null
    ): Result<LoanApplication>

    // Cancel a pending application
    suspend fun cancelApplication(id: String): Result<Unit>

    // ========== Admin Operations  ==========

    // Get all applications (all statuses if null provided )
    suspend fun getAllApplications(status: LoanApplicationStatus? = null): Result<List<LoanApplication>>

    // Submit admin review decision
    suspend fun reviewApplicationEnhanced(
        id: String,
        decision: String,
        approvedAmount: Double?,
        reviewNotes: String?,
        rejectionReason: String?,
        skipDocumentVerification: Boolean = false,
        skipGuarantorVerification: Boolean = false,
        overrideReason: String? = null
    ): Result<LoanApplication>

    // Get the original borrower's application for AgentReviewDetailScreen
    suspend fun getReferralApplication(referralUserId: String, applicationId: String): Result<LoanApplication>


    // ============ Loan Operations ============

    // Get loan details by ID
    suspend fun getLoan(id: String): Result<Loan>

    // Get all loans for current user
    suspend fun getMyLoans(): Result<List<Loan>>

    // Get loans by application ID
    suspend fun getLoanByApplicationId(id: String): Result<Loan?>


    // ============ Consent Operations ============

    // Get pending consents for current user
    suspend fun getPendingConsents(): Result<List<ApprovalNotification>>

    // Accept a loan offer
    suspend fun acceptLoan(consentToken: String): Result<ConsentResponseResult>

    // Reject a loan offer
    suspend fun rejectLoan(consentToken: String, reason: String?): Result<ConsentResponseResult>

    // Request consent extension
    suspend fun requestConsentExtension(consentToken: String, days: Int, reason: String): Result<ExtensionResponse>

    // Get consent details (for public SMS link)
    suspend fun getConsentDetails(token: String): Result<ApprovalNotification>


    // ========== Admin Disbursement Operations ==========

    suspend fun getPendingDisbursementApprovals(): Result<List<PendingDisbursementApplication>>

    /**
     * Approve application and initiate disbursement
     */
    suspend fun approveDisbursement(
        applicationId: String,
        notes: String?,
        method: String? = "MANUAL"
    ): Result<DisbursementApprovalResponse>

    /**
     * Reject application
     */
    suspend fun rejectDisbursement(
        applicationId: String,
        reason: String
    ): Result<DisbursementRejectionResponse>

    /**
     * Get disbursement status for an application
     */
    suspend fun getDisbursementStatus(
        applicationId: String
    ): Result<DisbursementStatusResponse>

    /**
     * Manually confirm disbursement with its transaction reference
     */
    suspend fun confirmManualDisbursement(
        applicationId: String,
        transactionReference: String,
        notes: String? = null
    ): Result<DisbursementApprovalResponse>

    /**
     * Get loan statistics for dashboard
     */
    suspend fun getLoanStats(): Result<LoanStats>

    /**
     * Get application statistics (admin only)
     */
    suspend fun getApplicationStats(): Result<ApplicationStats>

    /**
     * Verify a specific document
     */
    suspend fun verifyDocument(
        applicationId: String,
        documentType: String,
        status: String,
        notes: String?
    ): Result<Unit>

    /**
     * Get application documents
     */
    suspend fun getApplicationDocuments(applicationId: String): Result<List<DocumentRecord>>

    /**
     * Get document signed URL
     */
    suspend fun getDocumentSignedUrl(
        applicationId: String,
        documentType: String
    ): Result<String>

    // Get review readiness for admin approval panel
    suspend fun getReviewReadiness(applicationId: String): Result<ReviewReadiness>

    /**
     * Admin: Reset application status back to APPROVED
     */
    suspend fun resetToApproved(
        applicationId: String,
        reason: String?
    ): Result<ResetStatusResponse>
}
