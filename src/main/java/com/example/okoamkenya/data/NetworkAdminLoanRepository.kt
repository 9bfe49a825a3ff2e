/*
 * Adapts AdminLoanRepository to LoanApiService, one endpoint per method. Each method hands request
 * a call lambda, whose it is the Authorization value produced by apiCall, and an onSuccess that
 * picks the wanted field out of the response wrapper, such as it.application or it.loans. Request
 * bodies are built inside the call lambda, so they are never built when the token check fails.
 * tokenManager is shared by every authorized method, so a 401 from any of them clears the tokens
 * for all later calls. Only getLoanProduct and calculateLoan bypass request; they run
 * getLoanProductResult and calculateLoanResult on Dispatchers.IO.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.domain.exceptions.ExceptionMapper
import com.example.okoamkenya.model.disbursement.ApproveDisbursementRequest
import com.example.okoamkenya.model.disbursement.DisbursementApprovalResponse
import com.example.okoamkenya.model.disbursement.DisbursementRejectionResponse
import com.example.okoamkenya.model.disbursement.DisbursementStatusResponse
import com.example.okoamkenya.model.disbursement.PendingDisbursementApplication
import com.example.okoamkenya.model.disbursement.ReapprovalResponse
import com.example.okoamkenya.model.disbursement.ReapproveApplicationRequest
import com.example.okoamkenya.model.disbursement.RejectDisbursementRequest
import com.example.okoamkenya.model.disbursement.ResetStatusResponse
import com.example.okoamkenya.model.disbursement.ResetToApprovedRequest
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.loans.InterestRateType
import com.example.okoamkenya.model.loans.Loan
import com.example.okoamkenya.model.loans.LoanCalculation
import com.example.okoamkenya.model.loans.LoanStats
import com.example.okoamkenya.model.loans.applications.ApplicationStats
import com.example.okoamkenya.model.loans.applications.ApplyForLoanRequest
import com.example.okoamkenya.model.loans.applications.ApprovalNotification
import com.example.okoamkenya.model.loans.applications.ConsentExtensionRequest
import com.example.okoamkenya.model.loans.applications.ConsentResponse
import com.example.okoamkenya.model.loans.applications.ConsentResponseResult
import com.example.okoamkenya.model.loans.applications.ExtensionResponse
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.loans.products.CreateLoanProductRequest
import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.model.loans.products.UpdateLoanProductRequest
import com.example.okoamkenya.model.loans.review.EnhancedReviewApplicationRequest
import com.example.okoamkenya.model.loans.review.ReviewReadiness
import com.example.okoamkenya.model.loans.review.VerifyDocumentRequest
import com.example.okoamkenya.network.LoanApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import unnamed.DocumentRecord
import unnamed.LoanApplication

/**
 * AdminLoanRepository over LoanApiService. Every call returns a Result (see apiCall); error
 * statuses go through the loan mapper, and the admin review through the admin mapper.
 */
class NetworkAdminLoanRepository(
    internal val apiService: LoanApiService,
    private val tokenManager: TokenManager,
    internal val exceptionMapper: ExceptionMapper = ExceptionMapper()
) : AdminLoanRepository {

    // With authorized unset the call is sent without a token.
    private suspend fun <T, R> request(
        authorized: Boolean = true,
        mapError: (Int, String?) -> Throwable = exceptionMapper::mapLoanException,
        call: suspend (String) -> Response<T>,
        onSuccess: (T) -> R
    ): Result<R> = apiCall(tokenManager.takeIf { authorized }, exceptionMapper, mapError, call, onSuccess)

    // ============ Loan Product Operations ============

    override suspend fun getLoanProducts(): Result<List<LoanProduct>> =
        request(authorized = false, call = { apiService.getLoanProducts() }) { it.loanProducts }

    /**
     * Goes to getLoanProductResult instead of request, so the token handling, error mapping and
     * Result shape are whatever that helper applies, not apiCall's.
     */
    override suspend fun getLoanProduct(id: Int): Result<LoanProduct> =
        withContext(Dispatchers.IO) { getLoanProductResult(id) }

    // generateSchedule is not sent: the calculate endpoint has no such parameter.
    override suspend fun calculateLoan(
        productId: Int,
        amount: Double,
        duration: Int,
        repaymentPeriod: RepaymentFrequency?,
        generateSchedule: Boolean
    ): Result<LoanCalculation> =
        withContext(Dispatchers.IO) { calculateLoanResult(productId, amount, duration, repaymentPeriod) }

    /**
     * Uses the same getLoanProducts endpoint as the public listing above, but is sent with the
     * token and the includeInactive flag.
     */
    override suspend fun getAllLoanProducts(includeInactive: Boolean): Result<List<LoanProduct>> =
        request(call = { apiService.getLoanProducts(includeInactive) }) { it.loanProducts }

    /**
     * Enum arguments travel as their Kotlin constant names via .name, so renaming an
     * InterestRatePeriod, RepaymentFrequency or InterestRateType constant changes the string the
     * server receives. Amounts and durations are forwarded unchecked; a value the server refuses
     * comes back through mapLoanException.
     */
    override suspend fun createLoanProduct(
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
    ): Result<LoanProduct> = request(call = {
        apiService.createLoanProduct(
            it, CreateLoanProductRequest(
                name = name, description = description, shortDescription = shortDescription,
                minAmount = minAmount, maxAmount = maxAmount, interestRate = interestRate,
                interestRatePeriod = interestRatePeriod.name, repaymentFrequency = repaymentFrequency.name,
                interestRateType = interestRateType.name, processingFeeFlat = processingFeeFlat,
                processingFeePercentage = processingFeePercentage, interestFeeFlat = interestFeeFlat,
                minDurationMonths = minDurationMonths, maxDurationMonths = maxDurationMonths,
                requirements = requirements, features = features, benefits = benefits,
                requiresCollateral = requiresCollateral, requiresGuarantor = requiresGuarantor,
                iconName = iconName
            )
        )
    }) { it.loanProduct }

    /**
     * Mirrors createLoanProduct, but only id, name, description and iconName are required. Every
     * other argument may be null, and a null enum becomes a null string through ?.name instead of
     * failing.
     */
    override suspend fun updateLoanProduct(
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
    ): Result<LoanProduct> = request(call = {
        apiService.updateLoanProduct(
            it, id, UpdateLoanProductRequest(
                name = name, description = description, shortDescription = shortDescription,
                minAmount = minAmount, maxAmount = maxAmount, interestRate = interestRate,
                interestRatePeriod = interestRatePeriod?.name, repaymentFrequency = repaymentFrequency?.name,
                interestRateType = interestRateType?.name, processingFeeFlat = processingFeeFlat,
                processingFeePercentage = processingFeePercentage, interestFeeFlat = interestFeeFlat,
                minDurationMonths = minDurationMonths, maxDurationMonths = maxDurationMonths,
                requirements = requirements, features = features, benefits = benefits,
                requiresCollateral = requiresCollateral, requiresGuarantor = requiresGuarantor,
                iconName = iconName
            )
        )
    }) { it.loanProduct }

    /**
     * The body is ignored, but apiCall still needs one: a 204 with no content fails as
     * mapLoanException(204, null) even though the status reports success. cancelApplication and
     * verifyDocument behave the same way.
     */
    override suspend fun deleteLoanProduct(id: Int): Result<Unit> =
        request(call = { apiService.deleteLoanProduct(it, id) }) { }

    // ============ Borrower/Customer Operations ============

    override suspend fun getMyApplications(): Result<List<LoanApplication>> =
        request(call = { apiService.getMyApplications(it) }) { it.applications }

    /**
     * Passes the token before the id, the order most LoanApiService calls here use;
     * reapproveApplication, getDisbursementStatus and resetToApproved put the id first.
     */
    override suspend fun getApplication(id: String): Result<LoanApplication> =
        request(call = { apiService.getApplication(it, id) }) { it.application }

    /**
     * Returns the whole ReapprovalResponse instead of one field of it. The two flags and notes go
     * into ReapproveApplicationRequest by position, so their order must follow that class's
     * constructor.
     */
    override suspend fun reapproveApplication(
        id: String,
        retryNotifications: Boolean,
        retryDisbursement: Boolean,
        notes: String?
    ): Result<ReapprovalResponse> = request(call = {
        apiService.reapproveApplication(id, it, ReapproveApplicationRequest(retryNotifications, retryDisbursement, notes))
    }) { it }

    /**
     * Sends the same ApplyForLoanRequest as applyForLoan, built positionally from 29 values. Two
     * neighbouring String? arguments swapped here, such as guarantorName and guarantorPhone, would
     * still compile and send the wrong fields, so this list and applyForLoan's must both follow
     * the constructor.
     */
    override suspend fun updateApplication(
        applicationId: String,
        productId: Int,
        amount: Double,
        months: Int,
        purpose: String,
        guarantorName: String?,
        guarantorPhone: String?,
        guarantorRelationship: String?,
        guarantorNationalId: String?,
        guarantorAddress: String?,
        employmentStatus: EmploymentStatus,
        employer: String?,
        monthlyIncome: Double?,
        businessName: String?,
        businessType: String?,
        nextOfKinName: String?,
        nextOfKinPhone: String?,
        nextOfKinRelationship: String?,
        consentToCredit: Boolean,
        termsAccepted: Boolean,
        additionalNotes: String?,
        repaymentFrequency: RepaymentFrequency?,
        userSelectedDurationValue: Int,
        totalDurationDays: Int,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        savedGuarantorId: String?,
        saveGuarantorForFuture: Boolean,
        guarantorNickname: String?
    ): Result<LoanApplication> = request(call = {
        apiService.updateApplication(
            it, applicationId, ApplyForLoanRequest(
                productId, amount, months, purpose, guarantorName, guarantorPhone,
                guarantorRelationship, guarantorNationalId, guarantorAddress, employmentStatus.name,
                employer, monthlyIncome, businessName, businessType, nextOfKinName, nextOfKinPhone,
                nextOfKinRelationship, consentToCredit, termsAccepted, additionalNotes,
                repaymentFrequency?.name, userSelectedDurationValue, totalDurationDays, latitude,
                longitude, locationName, savedGuarantorId, saveGuarantorForFuture, guarantorNickname
            )
        )
    }) { it.application }

    /**
     * Posts a new application; unlike updateApplication, no application id is sent.
     * employmentStatus is required and sent by name, while a null repaymentFrequency is sent as
     * null.
     */
    override suspend fun applyForLoan(
        productId: Int,
        amount: Double,
        months: Int,
        purpose: String,
        guarantorName: String?,
        guarantorPhone: String?,
        guarantorRelationship: String?,
        guarantorNationalId: String?,
        guarantorAddress: String?,
        employmentStatus: EmploymentStatus,
        employer: String?,
        monthlyIncome: Double?,
        businessName: String?,
        businessType: String?,
        nextOfKinName: String?,
        nextOfKinPhone: String?,
        nextOfKinRelationship: String?,
        consentToCredit: Boolean,
        termsAccepted: Boolean,
        additionalNotes: String?,
        repaymentFrequency: RepaymentFrequency?,
        userSelectedDurationValue: Int,
        totalDurationDays: Int,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        savedGuarantorId: String?,
        saveGuarantorForFuture: Boolean,
        guarantorNickname: String?
    ): Result<LoanApplication> = request(call = {
        apiService.applyForLoan(
            it, ApplyForLoanRequest(
                productId, amount, months, purpose, guarantorName, guarantorPhone,
                guarantorRelationship, guarantorNationalId, guarantorAddress, employmentStatus.name,
                employer, monthlyIncome, businessName, businessType, nextOfKinName, nextOfKinPhone,
                nextOfKinRelationship, consentToCredit, termsAccepted, additionalNotes,
                repaymentFrequency?.name, userSelectedDurationValue, totalDurationDays, latitude,
                longitude, locationName, savedGuarantorId, saveGuarantorForFuture, guarantorNickname
            )
        )
    }) { it.application }

    /**
     * Returns Unit on success; a bodiless success fails the same way as in deleteLoanProduct.
     */
    override suspend fun cancelApplication(id: String): Result<Unit> =
        request(call = { apiService.cancelApplication(it, id) }) { }

    // ========== Admin Operations  ==========

    override suspend fun getAllApplications(status: LoanApplicationStatus?): Result<List<LoanApplication>> =
        request(call = { apiService.getAllApplications(it, status?.name) }) { it.applications }

    /**
     * This is the only method whose error statuses go through mapAdminException. decision is sent
     * as given, and the skip flags travel with overrideReason in EnhancedReviewApplicationRequest;
     * nothing here requires overrideReason when a skip flag is set.
     */
    override suspend fun reviewApplicationEnhanced(
        id: String,
        decision: String,
        approvedAmount: Double?,
        reviewNotes: String?,
        rejectionReason: String?,
        skipDocumentVerification: Boolean,
        skipGuarantorVerification: Boolean,
        overrideReason: String?
    ): Result<LoanApplication> = request(mapError = exceptionMapper::mapAdminException, call = {
        apiService.reviewApplication(
            it, id, EnhancedReviewApplicationRequest(
                decision, approvedAmount, reviewNotes, rejectionReason,
                skipDocumentVerification, skipGuarantorVerification, overrideReason
            )
        )
    }) { it.application }

    /**
     * Both ids are passed in the order referralUserId then applicationId; swapping them still
     * compiles because both are String.
     */
    override suspend fun getReferralApplication(referralUserId: String, applicationId: String): Result<LoanApplication> =
        request(call = { apiService.getReferralApplication(it, referralUserId, applicationId) }) { it.application }

    // ============ Loan Operations ============

    override suspend fun getLoan(id: String): Result<Loan> =
        request(call = { apiService.getLoan(it, id) }) { it.loan }

    /**
     * Unwraps the loans list; an empty list is a success, not a failure.
     */
    override suspend fun getMyLoans(): Result<List<Loan>> =
        request(call = { apiService.getMyLoans(it) }) { it.loans }

    /**
     * A successful Result may hold null when the wrapper's loan is null, and callers must handle
     * that apart from a failure.
     */
    override suspend fun getLoanByApplicationId(id: String): Result<Loan?> =
        request(call = { apiService.getLoanByApplicationId(it, id) }) { it.loan }

    // ============ Consent Operations ============

    override suspend fun getPendingConsents(): Result<List<ApprovalNotification>> =
        request(call = { apiService.getPendingConsents(it) }) { it }

    /**
     * Accepting and rejecting use the same respondToConsent endpoint and differ only in the status
     * string: here "ACCEPTED", with no reason.
     */
    override suspend fun acceptLoan(consentToken: String): Result<ConsentResponseResult> =
        request(call = { apiService.respondToConsent(it, consentToken, ConsentResponse("ACCEPTED")) }) { it }

    /**
     * Sends "REJECTED"; a null reason is passed straight into ConsentResponse.
     */
    override suspend fun rejectLoan(consentToken: String, reason: String?): Result<ConsentResponseResult> =
        request(call = { apiService.respondToConsent(it, consentToken, ConsentResponse("REJECTED", reason)) }) { it }

    /**
     * days and reason are forwarded without any checks here.
     */
    override suspend fun requestConsentExtension(consentToken: String, days: Int, reason: String): Result<ExtensionResponse> =
        request(call = { apiService.requestConsentExtension(it, consentToken, ConsentExtensionRequest(days, reason)) }) { it }

    // The consent link is public, so no token is sent.
    override suspend fun getConsentDetails(token: String): Result<ApprovalNotification> =
        request(authorized = false, call = { apiService.getConsentDetails(token) }) { it }

    // ========== Admin Disbursement Operations ==========

    override suspend fun getPendingDisbursementApprovals(): Result<List<PendingDisbursementApplication>> =
        request(call = { apiService.getPendingDisbursementApprovals(it) }) { it.applications }

    /**
     * A null method is sent as "MANUAL", so approveDisbursement(id, null, null) sends method
     * "MANUAL" with no notes.
     */
    override suspend fun approveDisbursement(
        applicationId: String,
        notes: String?,
        method: String?
    ): Result<DisbursementApprovalResponse> = request(call = {
        apiService.approveDisbursement(it, applicationId, ApproveDisbursementRequest(notes, method ?: "MANUAL"))
    }) { it }

    /**
     * Unlike rejectLoan, the reason is required here.
     */
    override suspend fun rejectDisbursement(applicationId: String, reason: String): Result<DisbursementRejectionResponse> =
        request(call = { apiService.rejectDisbursement(it, applicationId, RejectDisbursementRequest(reason)) }) { it }

    override suspend fun getDisbursementStatus(applicationId: String): Result<DisbursementStatusResponse> =
        request(call = { apiService.getDisbursementStatus(applicationId, it) }) { it }

    /**
     * The request type is nested in LoanApiService, unlike the other disbursement bodies from
     * model.disbursement. The result is the same DisbursementApprovalResponse type that
     * approveDisbursement returns.
     */
    override suspend fun confirmManualDisbursement(
        applicationId: String,
        transactionReference: String,
        notes: String?
    ): Result<DisbursementApprovalResponse> = request(call = {
        apiService.confirmManualDisbursement(
            it, applicationId, LoanApiService.ConfirmManualDisbursementRequest(transactionReference, notes)
        )
    }) { it }

    /**
     * Both stats calls unwrap the wrapper's stats field, and an error status on either goes
     * through mapLoanException.
     */
    override suspend fun getLoanStats(): Result<LoanStats> =
        request(call = { apiService.getLoanStats(it) }) { it.stats }

    override suspend fun getApplicationStats(): Result<ApplicationStats> =
        request(call = { apiService.getApplicationStats(it) }) { it.stats }

    /**
     * documentType and status are raw strings, not enums, so a misspelt value reaches the server
     * unchanged; only success or failure comes back.
     */
    override suspend fun verifyDocument(
        applicationId: String,
        documentType: String,
        status: String,
        notes: String?
    ): Result<Unit> = request(call = {
        apiService.verifyDocument(it, applicationId, VerifyDocumentRequest(documentType, status, notes))
    }) { }

    override suspend fun getApplicationDocuments(applicationId: String): Result<List<DocumentRecord>> =
        request(call = { apiService.getApplicationDocuments(it, applicationId) }) { it.documents }

    /**
     * Returns just the url string for one document of the application, not the wrapper.
     */
    override suspend fun getDocumentSignedUrl(applicationId: String, documentType: String): Result<String> =
        request(call = { apiService.getDocumentSignedUrl(it, applicationId, documentType) }) { it.url }

    // The server sends the readiness fields flat, beside the application id and status.
    override suspend fun getReviewReadiness(applicationId: String): Result<ReviewReadiness> =
        request(call = { apiService.getReviewReadiness(it, applicationId) }) {
            // Built positionally: the six fields must follow ReviewReadiness's constructor order,
            // and any readiness field the response adds is dropped until it is listed here.
            ReviewReadiness(it.readyForReview, it.completionPercentage, it.checklist, it.issues, it.canApprove, it.canReject)
        }

    /**
     * applicationId goes before the token here, as in reapproveApplication and
     * getDisbursementStatus; the optional reason travels in ResetToApprovedRequest.
     */
    override suspend fun resetToApproved(applicationId: String, reason: String?): Result<ResetStatusResponse> =
        request(call = { apiService.resetToApproved(applicationId, it, ResetToApprovedRequest(reason)) }) { it }
}
