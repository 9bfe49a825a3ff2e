/*
 * Runs the borrower dashboard and the applications list against the real container and
 * TestBackend. Each test makes a fresh borrower through the repositories before showing a screen.
 * Callbacks write the route into went, with an id where one is passed, so a tap can be checked
 * against the application's own id.
 */
package com.example.okoamkenya.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.loans.applications.MyApplicationsScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.LoanApplication

/** The dashboard and my applications through their screens, real ViewModels and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class BorrowerDashboardJobsTest {
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private var went = ""

    private fun show(content: @Composable () -> Unit) = compose.setContent { OkoaMkenyaTheme { content() } }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks went only after idling, because the redirect comes from a ViewModel result, not from
     * a tap.
     */
    private fun waitForRoute(route: String) = compose.waitUntil(10_000) { compose.waitForIdle(); went == route }

    /** A new borrower, verified and with a complete profile, who has applied for a Salary Advance of 10,000. */
    private fun borrowerWithApplication(): LoanApplication = runBlocking {
        // The last seven digits of the nano clock keep each borrower unique in the shared store. n
        // goes into the email, the phone (071 followed by n, ten digits) and the national ID (3
        // followed by n).
        val n = System.nanoTime().toString().takeLast(7)
        val email = "dash$n@example.com"
        container.authRepository.register("Achieng", "Otieno", email, "071$n", "Passw0rd!").getOrThrow()
        // The email is verified with the code the backend recorded, and the profile is completed,
        // before applying.
        container.verificationRepository.sendEmailOtp(email).getOrThrow()
        container.verificationRepository.verifyEmailOtp(email, TestBackend.lastCode(email)).getOrThrow()
        container.authRepository.updateProfile(
            nationalId = "3$n", dateOfBirth = "1990-01-15", address = "12 Kenyatta Road", county = "Kisumu"
        ).getOrThrow()
        // Applies for 10,000 over 3 months (90 days) repaid monthly, and returns the application
        // whose id and number the tests look for.
        container.loanRepository.applyForLoan(
            productId = 1, amount = 10000.0, months = 3, purpose = "School fees",
            employmentStatus = EmploymentStatus.EMPLOYED, employer = "Lake Traders", monthlyIncome = 40000.0,
            consentToCredit = true, termsAccepted = true, repaymentFrequency = RepaymentFrequency.MONTHLY,
            userSelectedDurationValue = 3, totalDurationDays = 90
        ).getOrThrow()
    }

    private fun showDashboard() = show {
        DashboardScreen(
            onNavigateToLoanProducts = { went = "products" }, onNavigateToMyLoans = { went = "myLoans" },
            onNavigateToMyApplications = { went = "applications" },
            onNavigateToApplicationDetails = { went = "details:$it" },
            onNavigateToDocumentUpload = { went = "documents:$it" },
            onNavigateToConsent = { id, token -> went = "consent:$id:$token" },
            onNavigateToPaymentHistory = { went = "loan:$it" }, onNavigateToEditProfile = { went = "editProfile" },
            onNavigateToNotifications = { went = "notifications" }, onNavigateToLogin = { went = "login" },
            onNavigateToWallet = { went = "wallet" }, onNavigateToSettings = { went = "settings" },
            onNavigateToLoanOffers = { went = "consents" }
        )
    }

    /**
     * Assumes exactly one scrollable container on the screen, which onNode requires.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun dashboardShowsWhyNoNewLoanAndTheCardsLeadToDetailsAndDocumentUpload() {
        val application = borrowerWithApplication()
        showDashboard()
        // With an application open, the dashboard explains why no new loan can be started.
        waitFor("Your current application is being reviewed")

        scrollTo("Application ${application.applicationNumber} needs your national ID")
        compose.onNodeWithText("Upload Documents").performClick()
        // The upload callback receives this application's id.
        assertEquals("documents:${application.id}", went)

        scrollTo("Application Received")
        // An application submitted without an agent waits for admin review, as
        // ApplicationStatusHelperTest expects.
        compose.onNodeWithText("Awaiting admin review").assertExists()
        compose.onNodeWithText("Salary Advance").performClick()
        assertEquals("details:${application.id}", went)
    }

    @Test
    fun dashboardWithoutSessionLeadsToLogin() {
        // No login is made, so loading fails and the screen redirects to login.
        showDashboard()
        waitForRoute("login")
    }

    @Test
    fun myApplicationsListsTheApplicationAndOpensItsDetails() {
        val application = borrowerWithApplication()
        show {
            MyApplicationsScreen(upPress = { went = "back" }, onNavigateToLogin = { went = "login" },
                onViewApplicationDetails = { went = "details:$it" })
        }
        waitFor(application.applicationNumber)
        compose.onNodeWithText("Submitted").assertExists()
        // The amount is shown with a thousands separator, and tapping the row hands on the
        // application's id.
        compose.onNodeWithText("Requested Amount: KES 10,000").performClick()
        assertEquals("details:${application.id}", went)
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
