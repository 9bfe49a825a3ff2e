/*
 * Builds and owns the app's object graph: one OkHttpClient and Retrofit instance shared by every
 * API service, plus the repositories and helpers exposed through AppContainer. Construction
 * eagerly creates the TokenManager, AuthInterceptor, HTTP client and Retrofit, because the
 * non-lazy client reads the auth interceptor. Everything else is built on first access and pulls
 * in its own dependencies in turn. All repositories share one TokenManager and one client, so
 * interceptors and timeouts behave the same for every call.
 */
package com.example.okoamkenya.data

import android.content.Context

import com.example.okoamkenya.domain.usecase.DocumentProcessor
import com.example.okoamkenya.model.loans.documents.idinfo.IDVerificationService
import com.example.okoamkenya.network.AuthApiService
import com.example.okoamkenya.network.AuthInterceptor
import com.example.okoamkenya.network.LoanApiService
import com.example.okoamkenya.network.PaymentApiService
import com.example.okoamkenya.network.ReferralApiService
import com.example.okoamkenya.network.VerificationApiService
import com.example.okoamkenya.ui.documents.IDInfoCache

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import unnamed.DocumentValidator
import unnamed.GuarantorApiService

class DefaultAppContainer(private val context: Context) : AppContainer {

    /**
     * A base URL given through the okoa.baseUrl system property overrides the fixed fallback;
     * Retrofit rejects a base URL that does not end with a slash.
     */
    private val baseUrl = System.getProperty("okoa.baseUrl") ?: "http://203.0.113.1:5001/"

    // Request/response bodies and headers carry passwords and tokens, so only request lines are logged
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * The interceptor's lambda reads this each time it fires, so a value assigned later still
     * takes effect; while it is null the unauthorized signal goes nowhere.
     */
    private var onUnauthorizedCallback: (() -> Unit)? = null

    /**
     * Although lazy, this is created during construction, because building okHttpClient touches
     * authInterceptor, which needs this token manager.
     */
    override val tokenManager: TokenManager by lazy {
        TokenManager(context)
    }

    override val documentValidator: DocumentValidator by lazy {
        DocumentValidator(context)
    }

    override val verificationService: IDVerificationService by lazy {
        IDVerificationService()
    }

    /**
     * This lazy delegate must stay declared above okHttpClient: property initializers run top to
     * bottom, and reading the delegate before its own initializer has run fails with a null
     * pointer.
     */
    override val authInterceptor: AuthInterceptor by lazy {
        AuthInterceptor(tokenManager) {
            onUnauthorizedCallback?.invoke()
        }
    }

    /**
     * Application interceptors run in the order added, so the logger sees each request only after
     * the auth interceptor has passed it on.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Gson converts JSON bodies for every service created from this single Retrofit instance.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Each service is created on first use and shares the client, base URL and converter.
     */
    private val authApiService: AuthApiService by lazy {
        retrofit.create(AuthApiService::class.java)
    }

    private val loanApiService: LoanApiService by lazy {
        retrofit.create(LoanApiService::class.java)
    }

    private val paymentApiService: PaymentApiService by lazy {
        retrofit.create(PaymentApiService::class.java)
    }

    private val verificationApiService: VerificationApiService by lazy {
        retrofit.create(VerificationApiService::class.java)
    }

    private val referralApiService: ReferralApiService by lazy {
        retrofit.create(ReferralApiService::class.java)
    }

    private val guarantorApiService: GuarantorApiService by lazy {
        retrofit.create(GuarantorApiService::class.java)
    }

    override val authRepository: AuthRepository by lazy {
        NetworkAuthRepository(authApiService, tokenManager)
    }

    /**
     * Exposed as loanRepository with the AdminLoanRepository type; notificationRepository and
     * documentProcessor also build on it.
     */
    override val loanRepository: AdminLoanRepository by lazy {
        NetworkAdminLoanRepository(loanApiService, tokenManager)
    }

    override val documentRepository: DocumentRepository by lazy {
        NetworkDocumentRepository(loanApiService, tokenManager, context)
    }

    override val verificationRepository: VerificationRepository by lazy {
        NetworkVerificationRepository(verificationApiService, tokenManager)
    }

    /**
     * Receives the shared client, so its HTTP calls go through the same interceptors and 30-second
     * timeouts.
     */
    override val photoSaver: EnhancedPhotoSaverRepository by lazy {
        EnhancedPhotoSaverRepository(context, context.contentResolver, okHttpClient)
    }

    override val referralRepository: ReferralRepository by lazy {
        NetworkReferralRepository(referralApiService, tokenManager)
    }

    override val paymentRepository: PaymentRepository by lazy {
        NetworkPaymentRepository(paymentApiService, tokenManager)
    }

    override val notificationRepository: NotificationRepository by lazy {
        NotificationRepositoryImpl(loanRepository, tokenManager, context)
    }

    override val userDocumentRepository: UserDocumentRepository by lazy {
        NetworkUserDocumentRepository(loanApiService, tokenManager, context)
    }

    override val guarantorRepository: GuarantorRepository by lazy {
        NetworkGuarantorRepository(guarantorApiService, tokenManager)
    }

    /**
     * Wraps userDocumentRepository, so first access here also creates that repository.
     */
    override val userDocumentStore: UserDocumentStore by lazy {
        UserDocumentStore(userDocumentRepository)
    }

    override val idInfoCache: IDInfoCache by lazy {
        IDInfoCache(context)
    }

    /**
     * First access creates every listed dependency not yet built, including authRepository,
     * loanRepository and the document stores.
     */
    override val documentProcessor: DocumentProcessor by lazy {
        DocumentProcessor(
            documentValidator = documentValidator,
            verificationService = verificationService,
            authRepository = authRepository,
            userDocumentStore = userDocumentStore,
            documentRepository = documentRepository,
            loanRepository = loanRepository,
            idInfoCache = idInfoCache,
            context = context
        )
    }
}
