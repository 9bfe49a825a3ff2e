/*
 * Declares the shared dependencies the app reads from one container: an auth interceptor,
 * repositories for auth, loans, guarantors, notifications, payments, verification, documents and
 * referrals, plus document processing, ID caching, validation, photo saving, tokens and ID
 * verification. As an interface it fixes no creation order or lifetime; each implementation
 * supplies the instances.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.domain.usecase.DocumentProcessor
import com.example.okoamkenya.model.loans.documents.idinfo.IDVerificationService
import com.example.okoamkenya.network.AuthInterceptor
import com.example.okoamkenya.ui.documents.IDInfoCache
import unnamed.DocumentValidator

interface AppContainer {
    // Expose AuthInterceptor for app-wide authentication handling
    val authInterceptor : AuthInterceptor
    // Repositories
    val authRepository: AuthRepository
    /**
     * This single AdminLoanRepository serves loan products, borrower applications, consents and
     * admin disbursement calls alike.
     */
    val loanRepository: AdminLoanRepository
    val guarantorRepository: GuarantorRepository
    val notificationRepository: NotificationRepository
    val paymentRepository: PaymentRepository
    val verificationRepository: VerificationRepository
    val documentRepository: DocumentRepository
    val userDocumentRepository: UserDocumentRepository
    val referralRepository: ReferralRepository

    // Processors / caches
    val documentProcessor: DocumentProcessor
    val idInfoCache: IDInfoCache

    // Validators / photo
    val documentValidator : DocumentValidator
    val photoSaver: EnhancedPhotoSaverRepository

    // Utilities
    val tokenManager: TokenManager
    val userDocumentStore: UserDocumentStore

    // Verification
    val verificationService: IDVerificationService
}
