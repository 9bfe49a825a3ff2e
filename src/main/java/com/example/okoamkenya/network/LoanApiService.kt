/*
 * Declares the Retrofit contract for the loan workflow: applications and their review,
 * disbursement approval and manual confirmation, guarantor consent, loan products and loan
 * calculation, issued loans, statistics, and application and identity documents. Retrofit turns
 * each suspend method into one HTTP call against the base URL the service was built with. A
 * non-2xx status comes back as an unsuccessful Response rather than an exception, so callers must
 * check isSuccessful before reading the body. Most methods take the Authorization header value as
 * a plain String, and Retrofit sends it unchanged.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.model.auth.MessageResponse
import com.example.okoamkenya.model.disbursement.ApproveDisbursementRequest
import com.example.okoamkenya.model.disbursement.DisbursementApprovalResponse
import com.example.okoamkenya.model.disbursement.DisbursementRejectionResponse
import com.example.okoamkenya.model.disbursement.DisbursementStatusResponse
import com.example.okoamkenya.model.disbursement.PendingDisbursementApprovalsResponse
import com.example.okoamkenya.model.disbursement.ReapprovalResponse
import com.example.okoamkenya.model.disbursement.ReapproveApplicationRequest
import com.example.okoamkenya.model.disbursement.RejectDisbursementRequest
import com.example.okoamkenya.model.disbursement.ResetStatusResponse
import com.example.okoamkenya.model.disbursement.ResetToApprovedRequest
import com.example.okoamkenya.model.loans.LoanCalculationResponse
import com.example.okoamkenya.model.loans.LoanResponse
import com.example.okoamkenya.model.loans.LoanStatsResponse
import com.example.okoamkenya.model.loans.LoansResponse
import com.example.okoamkenya.model.loans.applications.ApplicationStatsResponse
import com.example.okoamkenya.model.loans.applications.ApplyForLoanRequest
import com.example.okoamkenya.model.loans.applications.ApprovalNotification
import com.example.okoamkenya.model.loans.applications.ConsentExtensionRequest
import com.example.okoamkenya.model.loans.applications.ConsentResponse
import com.example.okoamkenya.model.loans.applications.ConsentResponseResult
import com.example.okoamkenya.model.loans.applications.ExtensionResponse
import com.example.okoamkenya.model.loans.applications.LoanApplicationResponse
import com.example.okoamkenya.model.loans.applications.LoanApplicationsResponse
import com.example.okoamkenya.model.loans.documents.DocumentUploadResponse
import com.example.okoamkenya.model.loans.documents.DocumentUrlResponse
import com.example.okoamkenya.model.loans.documents.UserDocumentResponse
import com.example.okoamkenya.model.loans.documents.UserDocumentsResponse
import com.example.okoamkenya.model.loans.products.CreateLoanProductRequest
import com.example.okoamkenya.model.loans.products.LoanProductResponse
import com.example.okoamkenya.model.loans.products.LoanProductsResponse
import com.example.okoamkenya.model.loans.products.UpdateLoanProductRequest
import com.example.okoamkenya.model.loans.review.DocumentsResponse
import com.example.okoamkenya.model.loans.review.EnhancedReviewApplicationRequest
import com.example.okoamkenya.model.loans.review.GenericResponse
import com.example.okoamkenya.model.loans.review.GuarantorConsentStatusResponse
import com.example.okoamkenya.model.loans.review.ReviewReadinessResponse
import com.example.okoamkenya.model.loans.review.SendConsentRequestDto
import com.example.okoamkenya.model.loans.review.SignedUrlResponse
import com.example.okoamkenya.model.loans.review.VerifyDocumentRequest
import com.example.okoamkenya.model.loans.review.VerifyUserDocumentRequest
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface LoanApiService {
    /**
     * updateApplication below reuses the same ApplyForLoanRequest body, so a field added to it
     * reaches both the create POST and the update PUT.
     */
    @POST("loan-applications")
    suspend fun applyForLoan(
        @Header("Authorization") token: String,
        @Body request: ApplyForLoanRequest
    ): Response<LoanApplicationResponse>

    /**
     * No user id is sent, only the Authorization value. getUserDocuments, by contrast, names the
     * user in the path.
     */
    @GET("loan-applications/my-applications")
    suspend fun getMyApplications(
        @Header("Authorization") token: String
    ): Response<LoanApplicationsResponse>
    
    /**
     * Retrofit leaves a null status out of the query string, so getAllApplications(token) requests
     * plain loan-applications, while a value s gives loan-applications?status=s.
     */
    @GET("loan-applications")
    suspend fun getAllApplications(
        @Header("Authorization") token: String,
        @Query("status") status: String? = null
    ): Response<LoanApplicationsResponse>

    /**
     * Application ids are Strings and are percent-encoded into the path segment. Loan products use
     * Int ids instead.
     */
    @GET("loan-applications/{id}")
    suspend fun getApplication(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<LoanApplicationResponse>

    @PUT("loan-applications/{id}")
    suspend fun updateApplication(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Body request: ApplyForLoanRequest
    ): Response<LoanApplicationResponse>

    @PUT("loan-applications/{id}/cancel")
    suspend fun cancelApplication(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<MessageResponse>

    /**
     * Whole-application review decisions go to loan-applications/{id}/review. Per-document checks
     * go through verifyDocument under document-verification, and both take the application id.
     */
    @PUT("loan-applications/{id}/review")
    suspend fun reviewApplication(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Body request: EnhancedReviewApplicationRequest
    ): Response<LoanApplicationResponse>

    @POST("document-verification/application/{applicationId}/verify")
    suspend fun verifyDocument(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String,
        @Body request: VerifyDocumentRequest
    ): Response<GenericResponse>

    @POST("loan-applications/{id}/disbursement/approve")
    suspend fun approveDisbursement(
        @Header("Authorization") token: String,
        @Path("id") applicationId: String,
        @Body request: ApproveDisbursementRequest
    ): Response<DisbursementApprovalResponse>
    
    /**
     * Mirrors approveDisbursement with its own request and response types and the same {id}
     * binding.
     */
    @POST("loan-applications/{id}/disbursement/reject")
    suspend fun rejectDisbursement(
        @Header("Authorization") token: String,
        @Path("id") applicationId: String,
        @Body request: RejectDisbursementRequest
    ): Response<DisbursementRejectionResponse>
    
    /**
     * Takes no application id or filter, only the Authorization value.
     */
    @GET("loan-applications/disbursement/pending-approvals")
    suspend fun getPendingDisbursementApprovals(
        @Header("Authorization") token: String
    ): Response<PendingDisbursementApprovalsResponse>

    /**
     * Nested in the interface, so callers write LoanApiService.ConfirmManualDisbursementRequest.
     * notes defaults to null, so only the transaction reference has to be supplied.
     */
    data class ConfirmManualDisbursementRequest(
        val transactionReference: String,
        val notes: String? = null
    )

    /**
     * Sits under the disbursements path rather than loan-applications, yet returns the same
     * DisbursementApprovalResponse type as approveDisbursement.
     */
    @POST("disbursements/confirm-manual/{applicationId}")
    suspend fun confirmManualDisbursement(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String,
        @Body request: ConfirmManualDisbursementRequest
    ): Response<DisbursementApprovalResponse>

    @GET("document-verification/application/{applicationId}")
    suspend fun getApplicationDocuments(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String
    ): Response<DocumentsResponse>

    /**
     * Takes two path segments in fixed order, userId first and then applicationId. Swapping the
     * two String arguments still compiles but requests a different resource.
     */
    @GET("loan-applications/referral/{userId}/{applicationId}")
    suspend fun getReferralApplication(
        @Header("Authorization") token: String,
        @Path("userId") userId: String,
        @Path("applicationId") applicationId: String
    ): Response<LoanApplicationResponse>

    /**
     * documentType becomes a single path segment, so Retrofit percent-encodes it, slashes
     * included, instead of splitting it into extra segments.
     */
    @GET("document-verification/application/{applicationId}/document/{documentType}")
    suspend fun getDocumentSignedUrl(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String,
        @Path("documentType") documentType: String
    ): Response<SignedUrlResponse>

    @GET("loan-applications/{applicationId}/review-readiness")
    suspend fun getReviewReadiness(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String
    ): Response<ReviewReadinessResponse>

    /**
     * The application this concerns travels inside SendConsentRequestDto, not in the path, unlike
     * resendConsentRequest.
     */
    @POST("guarantor-consent/send-request")
    suspend fun sendConsentRequest(
        @Header("Authorization") token: String,
        @Body request: SendConsentRequestDto
    ): Response<GenericResponse>

    /**
     * A POST with no body: Retrofit sends an empty body, and only the path identifies the
     * application.
     */
    @POST("guarantor-consent/resend/{applicationId}")
    suspend fun resendConsentRequest(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String
    ): Response<GenericResponse>

    @GET("guarantor-consent/status/{applicationId}")
    suspend fun getGuarantorConsentStatus(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String
    ): Response<GuarantorConsentStatusResponse>

    /**
     * This call and the next two send no Authorization header. A null includeInactive is dropped
     * from the query, while true or false is sent as that text.
     */
    @GET("loan-products")
    suspend fun getLoanProducts(
        @Query("includeInactive") includeInactive: Boolean? = null
    ): Response<LoanProductsResponse>

    /**
     * Product ids are Int here and in every loan-products call that takes an id.
     */
    @GET("loan-products/{id}")
    suspend fun getLoanProduct(@Path("id") id: Int): Response<LoanProductResponse>

    /**
     * Each value is rendered through toString. For example, id 3, amount 5000.0, duration 12 and
     * repaymentPeriod null yield loan-products/3/calculate?amount=5000.0&duration=12, with
     * repaymentPeriod omitted. An amount of ten million or more renders in exponent form, such as
     * 1.0E7.
     */
    @GET("loan-products/{id}/calculate")
    suspend fun calculateLoan(
        @Path("id") id: Int,
        @Query("amount") amount: Double,
        @Query("duration") duration: Int,
        @Query("repaymentPeriod") repaymentPeriod: String? = null
    ): Response<LoanCalculationResponse>

    /**
     * Creating, updating and deleting products take the Authorization header, unlike the product
     * reads above.
     */
    @POST("loan-products")
    suspend fun createLoanProduct(
        @Header("Authorization") token: String,
        @Body request: CreateLoanProductRequest
    ): Response<LoanProductResponse>

    @PUT("loan-products/{id}")
    suspend fun updateLoanProduct(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body request: UpdateLoanProductRequest
    ): Response<LoanProductResponse>

    @DELETE("loan-products/{id}")
    suspend fun deleteLoanProduct(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<MessageResponse>

    /**
     * getMyLoans and getLoanStats send no id. Otherwise loans are addressed by String ids, either
     * the loan's own through getLoan or its application's through getLoanByApplicationId.
     */
    @GET("loans/my-loans")
    suspend fun getMyLoans(
        @Header("Authorization") token: String
    ): Response<LoansResponse>
    
    @GET("loans/{id}")
    suspend fun getLoan(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<LoanResponse>

    @GET("loans/by-application/{applicationId}")
    suspend fun getLoanByApplicationId(
        @Header("Authorization") token: String,
        @Path("applicationId") applicationId: String
    ): Response<LoanResponse>

    @GET("loans/stats")
    suspend fun getLoanStats(
        @Header("Authorization") token: String
    ): Response<LoanStatsResponse>
    
    /**
     * Application statistics use a separate path and response type from the loan statistics above.
     */
    @GET("loan-applications/stats")
    suspend fun getApplicationStats(
        @Header("Authorization") token: String
    ): Response<ApplicationStatsResponse>

    @Multipart
    @POST("documents/upload")
    suspend fun uploadDocument(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Query("applicationId") applicationId: String,
        @Query("documentType") documentType: String
    ): Response<DocumentUploadResponse>

    /**
     * The key travels as a percent-encoded query value paired with applicationId, the same pairing
     * getDocumentUrl uses.
     */
    @DELETE("documents")
    suspend fun deleteDocument(
        @Header("Authorization") token: String,
        @Query("key") key: String,
        @Query("applicationId") applicationId: String
    ): Response<MessageResponse>

    /**
     * The Kotlin name keyOrUrl still goes out as the key query parameter. A full URL passed here
     * is percent-encoded as one query value.
     */
    @GET("documents/url")
    suspend fun getDocumentUrl(
        @Header("Authorization") token: String,
        @Query("key") keyOrUrl: String,
        @Query("applicationId") applicationId: String
    ): Response<DocumentUrlResponse>

    // User Identity Document Endpoints
    @POST("user-documents/upload")
    @Multipart
    suspend fun uploadUserDocument(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Query("documentType") documentType: String
    ): Response<UserDocumentResponse>
    
    /**
     * Returns the caller's own identity documents, while getUserDocuments below names another user
     * by id.
     */
    @GET("user-documents/me")
    suspend fun getMyUserDocuments(
        @Header("Authorization") token: String
    ): Response<UserDocumentsResponse>
    
    @GET("user-documents/user/{userId}")
    suspend fun getUserDocuments(
        @Header("Authorization") token: String,
        @Path("userId") userId: String
    ): Response<UserDocumentsResponse>
    
    /**
     * Addresses the document by type alone with no document id, whereas verifyUserDocument below
     * targets a single document by id.
     */
    @DELETE("user-documents/type/{documentType}")
    suspend fun deleteUserDocument(
        @Header("Authorization") token: String,
        @Path("documentType") documentType: String
    ): Response<GenericResponse>
    
    @POST("user-documents/verify/{documentId}")
    suspend fun verifyUserDocument(
        @Header("Authorization") token: String,
        @Path("documentId") documentId: String,
        @Body request: VerifyUserDocumentRequest
    ): Response<GenericResponse>
    
    // Disbursement Status Endpoint
    @GET("loan-applications/{id}/disbursement-status")
    suspend fun getDisbursementStatus(
        @Path("id") applicationId: String,
        @Header("Authorization") token: String
    ): Response<DisbursementStatusResponse>
    
    // Review Enhancements Endpoints
    @POST("loan-applications/{id}/reapprove")
    suspend fun reapproveApplication(
        @Path("id") applicationId: String,
        @Header("Authorization") token: String,
        @Body request: ReapproveApplicationRequest
    ): Response<ReapprovalResponse>
    
    /**
     * Like getDisbursementStatus and reapproveApplication, this takes the application id before
     * the Authorization value. Both are Strings, so positional calls that swap them still compile.
     */
    @POST("loan-applications/{id}/reset-to-approved")
    suspend fun resetToApproved(
        @Path("id") applicationId: String,
        @Header("Authorization") token: String,
        @Body request: ResetToApprovedRequest
    ): Response<ResetStatusResponse>
    
    // Guarantor Consent Endpoints
    @GET("loan-applications/consent/pending")
    suspend fun getPendingConsents(
        @Header("Authorization") token: String
    ): Response<List<ApprovalNotification>>
    
    /**
     * No Authorization header is attached. The consent token is the only value sent,
     * percent-encoded as one path segment.
     */
    @GET("loan-applications/consent/{token}")
    suspend fun getConsentDetails(
        @Path("token") token: String
    ): Response<ApprovalNotification>
    
    /**
     * Here the Kotlin parameter token is the Authorization value, while consentToken fills
     * {token}. Because the names cross, named arguments keep the two apart.
     */
    @POST("loan-applications/consent/{token}/respond")
    suspend fun respondToConsent(
        @Header("Authorization") token: String,
        @Path("token") consentToken: String,
        @Body response: ConsentResponse
    ): Response<ConsentResponseResult>
    
    /**
     * Uses the same token naming as respondToConsent.
     */
    @POST("loan-applications/consent/{token}/request-extension")
    suspend fun requestConsentExtension(
        @Header("Authorization") token: String,
        @Path("token") consentToken: String,
        @Body request: ConsentExtensionRequest
    ): Response<ExtensionResponse>
}
