/*
 * Builds borrower and loan fixtures through the app's repositories, so every step uses the app's
 * own client and token handling. The helpers chain: activeLoan calls approvedOffer, which calls
 * newBorrower. Admin steps log in as the admin, and each public helper logs back in as the
 * borrower before returning.
 */
package com.example.okoamkenya

import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.model.loans.EmploymentStatus
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.runBlocking

/**
 * Loan state for the consent, notification, loan and payment tests, made through the app's own
 * repositories against the backend replacement: a new borrower, an approved offer, a paid-out loan.
 * Whoever calls it ends logged in as that borrower.
 */
object ConsentSetup {
    const val PASSWORD = "Passw0rd!"
    /**
     * Getters read the container on each access instead of capturing it once.
     */
    private val container get() = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private val auth get() = container.authRepository
    private val loans get() = container.loanRepository

    private val store get() = TestBackend.store

    /** Registers a borrower, verifies the email with the sent code and completes the profile; returns the email. */
    fun newBorrower(): String = runBlocking {
        // Takes the last eight digits of the time in microseconds, zero-padded, to keep email,
        // phone and national ID apart between borrowers. For example, 300,004,567 µs gives
        // "00004567", phone "0700004567" and ID "300004567".
        val k = (System.nanoTime() / 1000 % 100_000_000).toString().padStart(8, '0')
        val email = "borrower$k@example.com"
        auth.register("Wanjiru", "Kamau", email, "07$k", PASSWORD).getOrThrow()
        container.verificationRepository.sendEmailOtp(email).getOrThrow()
        // The code is read from the test backend instead of an inbox.
        container.verificationRepository.verifyEmailOtp(email, TestBackend.lastCode(email)).getOrThrow()
        auth.updateProfile(nationalId = "3$k", dateOfBirth = "1990-05-01", address = "Moi Avenue", county = "Nairobi").getOrThrow()
        email
    }

    /**
     * A new borrower applies for KES 5,000 over a month and the admin approves it, [issuedAgo] ago
     * by the server's clock; returns the borrower's email and the application id.
     */
    fun approvedOffer(issuedAgo: Duration = Duration.ZERO): Pair<String, String> = runBlocking {
        val email = newBorrower()
        val app = loans.applyForLoan(
            productId = 1, amount = 5000.0, months = 1, purpose = "School fees", employmentStatus = EmploymentStatus.EMPLOYED,
            consentToCredit = true, termsAccepted = true, userSelectedDurationValue = 1, totalDurationDays = 30
        ).getOrThrow()
        // Approval runs with the server clock moved back, so the offer's timestamps lie issuedAgo
        // in the past.
        asAdmin(issuedAgo) {
            loans.reviewApplicationEnhanced(app.id, "APPROVED", 5000.0, null, null,
                skipDocumentVerification = true, overrideReason = "Documents checked in branch").getOrThrow()
        }
        auth.login(email, PASSWORD).getOrThrow()
        email to app.id
    }

    /** A new borrower with an accepted offer paid out by M-Pesa [paidOutAgo] ago; returns the email and the loan id. */
    fun activeLoan(paidOutAgo: Duration = Duration.ZERO): Pair<String, String> = runBlocking {
        val (email, appId) = approvedOffer()
        // single() fails unless the borrower has exactly one pending consent, the one
        // approvedOffer just created.
        loans.acceptLoan(loans.getPendingConsents().getOrThrow().single().consentToken).getOrThrow()
        asAdmin(paidOutAgo) { loans.approveDisbursement(appId, null, "MPESA").getOrThrow() }
        auth.login(email, PASSWORD).getOrThrow()
        email to loans.getMyLoans().getOrThrow().single().id
    }

    fun logIn(email: String, password: String = PASSWORD) = runBlocking { auth.login(email, password).getOrThrow() }

    /** Runs [block] as the admin with the server's clock set [ago] back (tokens are issued at the real time). */
    private suspend fun asAdmin(ago: Duration, block: suspend () -> Unit) {
        auth.login("admin@example.com", "Admin123!").getOrThrow()
        val real = store.clock
        // Offsetting by the negated duration makes the store's clock run ago behind real time.
        // finally restores it even if block throws.
        store.clock = Clock.offset(real, ago.negated())
        try { block() } finally { store.clock = real }
    }
}
