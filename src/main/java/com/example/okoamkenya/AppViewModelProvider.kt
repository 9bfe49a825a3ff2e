/*
 * Builds the single ViewModel factory used for every screen. viewModelFactory registers one
 * initializer per view model class, and when a screen asks for a class, the matching initializer
 * runs with that request's CreationExtras. Each initializer gets the OkoaMkenyaApplication from
 * those extras and takes repositories and processors from its container. View models tied to a
 * route also get a SavedStateHandle built from the same extras. The container is a lateinit set in
 * the application's onCreate, so reading it before that throws
 * UninitializedPropertyAccessException.
 */
package com.example.okoamkenya

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.example.okoamkenya.ui.admin.LoanProductFormViewModel
import com.example.okoamkenya.ui.admin.ManageLoanProductsViewModel
import com.example.okoamkenya.ui.admin.agents.AdminAgentDetailViewModel
import com.example.okoamkenya.ui.admin.agents.AdminAgentsViewModel
import com.example.okoamkenya.ui.admin.agents.AdminCreateAgentViewModel
import com.example.okoamkenya.ui.admin.applications.AdminApplicationDetailViewModel
import com.example.okoamkenya.ui.admin.applications.AdminApplicationsViewModel
import com.example.okoamkenya.ui.admin.commissions.AdminCommissionManagementViewModel
import com.example.okoamkenya.ui.agent.AgentCommissionsViewModel
import com.example.okoamkenya.ui.agent.AgentDashboardViewModel
import com.example.okoamkenya.ui.agent.referrals.AgentReferralsViewModel
import com.example.okoamkenya.ui.agent.reviews.AgentApplicationReviewsViewModel
import com.example.okoamkenya.ui.agent.reviews.AgentReviewDetailViewModel
import com.example.okoamkenya.ui.auth.completeprofile.CompleteProfileViewModel
import com.example.okoamkenya.ui.auth.forgotpassword.ForgotPasswordViewModel
import com.example.okoamkenya.ui.auth.forgotpassword.ResetPasswordViewModel
import com.example.okoamkenya.ui.auth.forgotpassword.VerifyResetCodeViewModel
import com.example.okoamkenya.ui.auth.login.LoginViewModel
import com.example.okoamkenya.ui.auth.registration.RegisterViewModel
import com.example.okoamkenya.ui.auth.splash.SplashViewModel
import com.example.okoamkenya.ui.auth.verification.EmailVerificationViewModel
import com.example.okoamkenya.ui.dashboard.DashboardViewModel
import com.example.okoamkenya.ui.documents.DocumentUploadViewModel
import com.example.okoamkenya.ui.documents.EnhancedCameraViewModel
import com.example.okoamkenya.ui.loans.MyLoansViewModel
import com.example.okoamkenya.ui.loans.applications.ApplicationDetailsViewModel
import com.example.okoamkenya.ui.loans.applications.ApplyLoanViewModel
import com.example.okoamkenya.ui.loans.applications.MyApplicationsViewModel
import com.example.okoamkenya.ui.loans.notifications.LoanConsentViewModel
import com.example.okoamkenya.ui.loans.notifications.NotificationViewModel
import com.example.okoamkenya.ui.loans.products.LoanProductsViewModel
import com.example.okoamkenya.ui.payment.PaymentViewModel
import com.example.okoamkenya.ui.profile.ChangePasswordViewModel
import com.example.okoamkenya.ui.profile.EditProfileViewModel
import com.example.okoamkenya.ui.profile.LogoutViewModel
import com.example.okoamkenya.ui.profile.ProfileViewModel

import unnamed.LoanDetailsViewModel

/**
 * Extension function to queries for [Application] object and returns an instance of
 * [OkoaMkenyaApplication].
 */
fun CreationExtras.okoaApplication(): OkoaMkenyaApplication =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as OkoaMkenyaApplication)

/**
 * As an object, it builds Factory once, on first access, and every caller shares it.
 */
object AppViewModelProvider {
    // Each initializer is keyed by the class its lambda returns, so the order of the blocks does
    // not matter. A request for a class with no initializer here fails with
    // IllegalArgumentException.
    val Factory = viewModelFactory {
        // Auth ViewModels
        initializer {
            // The cast inside okoaApplication throws if the extras have no application or hold one
            // of another type.
            val app = okoaApplication()
            LoginViewModel(app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            ForgotPasswordViewModel(app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            VerifyResetCodeViewModel(app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            ResetPasswordViewModel(app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            // Registration also needs the referral repository, unlike the other auth screens,
            // which take only authRepository.
            RegisterViewModel(app.container.authRepository, app.container.referralRepository)
        }
        initializer {
            val app = okoaApplication()
            SplashViewModel(app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            ProfileViewModel(app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            EditProfileViewModel(app.container.authRepository)
        }

        // Dashboard
        initializer {
            val app = okoaApplication()
            // Dashboard combines auth, loan, notification and user document data, the widest set
            // among the initializers that build no SavedStateHandle.
            DashboardViewModel(
                authRepository = app.container.authRepository,
                loanRepository = app.container.loanRepository,
                notificationRepository = app.container.notificationRepository,
                userDocumentRepository = app.container.userDocumentRepository
            )
        }
        initializer {
            val app = okoaApplication()
            LogoutViewModel(app.container.authRepository)
        }

        // Loan Management
        initializer {
            // this.okoaApplication() repeats the same lookup as app, so the application argument
            // and the container come from one object.
            val app = okoaApplication()
            // createSavedStateHandle reads the saved-state owner and the view model store owner
            // from the extras and throws if either is missing. When the request comes from a
            // navigation back stack entry, the handle starts with that entry's arguments, such as
            // the path and query values built in navigateToApplyLoan.
            ApplyLoanViewModel(
                application = this.okoaApplication(),
                savedStateHandle = this.createSavedStateHandle(),
                loanRepository = app.container.loanRepository,
                authRepository = app.container.authRepository,
                referralRepository = app.container.referralRepository,
                guarantorRepository = app.container.guarantorRepository,
                userDocumentStore = app.container.userDocumentStore,
                documentProcessor = app.container.documentProcessor
            )
        }
        initializer {
            val app = okoaApplication()
            LoanProductsViewModel(app.container.loanRepository, app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            // Takes a SavedStateHandle, so it needs extras that carry both owners, as a navigation
            // entry supplies.
            LoanDetailsViewModel(
                savedStateHandle = this.createSavedStateHandle(),
                loanRepository = app.container.loanRepository,
                authRepository = app.container.authRepository
            )
        }
        initializer {
            val app = okoaApplication()
            MyApplicationsViewModel(app.container.loanRepository, app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            // The container's loan repository is passed here under the adminRepository parameter
            // name.
            LoanProductFormViewModel(
                savedStateHandle = this.createSavedStateHandle(),
                adminRepository = app.container.loanRepository,
                authRepository = app.container.authRepository
            )
        }
        initializer {
            val app = okoaApplication()
            ManageLoanProductsViewModel(app.container.loanRepository, app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            MyLoansViewModel(app.container.loanRepository, app.container.authRepository)
        }

        // Document Management
        initializer {
            val app = okoaApplication()
            // Document upload gets the document processor, userDocumentStore and
            // documentRepository. Its handle holds the arguments of the documents route entry it
            // was requested from.
            DocumentUploadViewModel(
                application = this.okoaApplication(),
                savedStateHandle = this.createSavedStateHandle(),
                documentProcessor = app.container.documentProcessor,
                authRepository = app.container.authRepository,
                loanRepository = app.container.loanRepository,
                userDocumentStore = app.container.userDocumentStore,
                documentRepository = app.container.documentRepository
            )
        }

        // Email Verification
        initializer {
            val app = okoaApplication()
            EmailVerificationViewModel(app.container.verificationRepository)
        }
        initializer {
            val app = okoaApplication()
            // The container's loan repository is already an AdminLoanRepository; no separate admin
            // repository is wired in this factory.
            ApplicationDetailsViewModel(
                savedStateHandle = this.createSavedStateHandle(),
                loanRepository = app.container.loanRepository,
                authRepository = app.container.authRepository,
                documentRepository = app.container.documentRepository
            )
        }
        initializer {
            val app = okoaApplication()
            // Camera screens get the application object and the document processor, with a handle
            // for their route arguments.
            EnhancedCameraViewModel(
                application = this.okoaApplication(),
                savedStateHandle = this.createSavedStateHandle(),
                authRepository = app.container.authRepository,
                documentProcessor = app.container.documentProcessor
            )
        }

        // Referral System
        initializer {
            val app = okoaApplication()
            // The referral screens from here through AdminCreateAgentViewModel take the referral
            // repository with the auth repository. Only the two detail screens also get a
            // SavedStateHandle, and the review detail additionally takes the loan and document
            // repositories.
            AgentDashboardViewModel(app.container.referralRepository,app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            AgentReferralsViewModel(app.container.referralRepository,app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            AgentCommissionsViewModel(app.container.referralRepository,app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            AdminAgentsViewModel(app.container.referralRepository,app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            AdminCommissionManagementViewModel(app.container.referralRepository,app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            AgentApplicationReviewsViewModel(app.container.referralRepository,app.container.authRepository)
        }
        initializer {
            val app = okoaApplication()
            AgentReviewDetailViewModel(
                savedStateHandle = this.createSavedStateHandle(),
                referralRepository = app.container.referralRepository,
                loanRepository = app.container.loanRepository,
                documentRepository = app.container.documentRepository,
                authRepository = app.container.authRepository
            )
        }
        initializer {
            val app = okoaApplication()
            // createSavedStateHandle without this. is the same call on the CreationExtras
            // receiver.
            AdminAgentDetailViewModel(
                savedStateHandle = createSavedStateHandle(),
                referralRepository = app.container.referralRepository,
                authRepository = app.container.authRepository
            )
        }
        initializer {
            val app = okoaApplication()
            AdminCreateAgentViewModel(app.container.referralRepository, app.container.authRepository)
        }
        // Calling okoaApplication once per argument repeats the same extras lookup, so each
        // argument comes from the same container as with the app local elsewhere.
        initializer {
            AdminApplicationsViewModel(
                loanRepository = okoaApplication().container.loanRepository,
                authRepository = okoaApplication().container.authRepository
            )
        }
        initializer {
            // Admin application detail draws on both documentRepository and userDocumentRepository
            // along with loan and auth data.
            AdminApplicationDetailViewModel(
                savedStateHandle = createSavedStateHandle(),
                loanRepository = okoaApplication().container.loanRepository,
                authRepository = okoaApplication().container.authRepository,
                documentRepository = okoaApplication().container.documentRepository,
                userDocumentRepository = okoaApplication().container.userDocumentRepository
            )
        }
        initializer {
            // Payment takes its own paymentRepository plus loan and auth. Its handle holds the
            // arguments of the loan payment route entry.
            PaymentViewModel(
                savedStateHandle = createSavedStateHandle(),
                paymentRepository = okoaApplication().container.paymentRepository,
                loanRepository = okoaApplication().container.loanRepository,
                authRepository = okoaApplication().container.authRepository,
            )
        }
        initializer {
            // The parameter is named repository but receives the container's loan repository.
            LoanConsentViewModel(
                repository = okoaApplication().container.loanRepository,
                authRepository = okoaApplication().container.authRepository
            )
        }

        initializer {
            val app = okoaApplication()
            // Notifications need only the notification repository, with no auth repository.
            NotificationViewModel(app.container.notificationRepository)
        }
        // Both this screen and the change-password screen below need only the auth repository.
        initializer { CompleteProfileViewModel(okoaApplication().container.authRepository) }
        initializer {
            ChangePasswordViewModel(okoaApplication().container.authRepository)
        }
    }
}
