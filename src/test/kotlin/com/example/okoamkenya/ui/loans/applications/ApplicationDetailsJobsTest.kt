/*
 * Exercises ApplicationDetailsScreen inside a real NavHost whose controller comes from
 * rememberAppState, so the screen is reached through AppState.navigateToApplicationDetails from a
 * placeholder start entry rather than being composed directly. Tests build their data through the
 * app container's repositories, often switching the signed-in user, then open the route and follow
 * the screen's callbacks, which record strings in went. Afterwards they read the backend through
 * the same repositories to check what the screen changed. The helpers newBorrower, applyDirectly,
 * waitFor and click are the top-level ones from ApplyLoanJobsTest.kt in this package.
 */
package com.example.okoamkenya.ui.loans.applications

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.AppState
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.rememberAppState
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Application details through ApplicationDetailsScreen on its route as AppState opens it. */
@RunWith(RobolectricTestRunner::class)
class ApplicationDetailsJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The application's shared dependency container. Tests use its repositories both to prepare
     * data and to verify the server state that the screen changed.
     */
    private val c = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    /**
     * Route-like string written by whichever screen callback fired last.
     */
    private var went = ""
    /**
     * This field and start are assigned during the first composition, so they may only be read
     * after setContent has composed, as openDetails does with runOnIdle.
     */
    private lateinit var appState: AppState
    private lateinit var start: NavBackStackEntry

    private fun openDetails(id: String) {
        compose.setContent {
            OkoaMkenyaTheme {
                appState = rememberAppState()
                NavHost(appState.navController, startDestination = "start") {
                    // The empty start destination only captures its back-stack entry, which the
                    // AppState helper needs as the entry it navigates from.
                    composable("start") { start = it }
                    // Mirrors the details route with a required string argument, so the screen
                    // receives the id the way real navigation would pass it.
                    composable(
                        "applications/details/{applicationId}",
                        arguments = listOf(navArgument("applicationId") { type = NavType.StringType })
                    ) { entry ->
                        ApplicationDetailsScreen(
                            applicationId = entry.arguments!!.getString("applicationId")!!,
                            upPress = { went = "back" }, onNavigateToLogin = { went = "login" },
                            onNavigateToDocumentsUpload = { went = "documents/$it" },
                            onNavigateToReApplyLoanScreen = { went = "reapply/${it.loanProductId}/${it.id}" },
                            onNavigateToLoanPayment = { went = "pay/$it" }
                        )
                    }
                }
            }
        }
        // runOnIdle waits until composition has assigned appState and start. Calling the helper
        // earlier would read uninitialised lateinit fields.
        compose.runOnIdle { appState.navigateToApplicationDetails(id, start) }
    }

    /**
     * Polls went rather than the UI, forcing idle on each check so pending callbacks can run
     * first.
     */
    private fun waitForRoute(route: String) = compose.waitUntil(10_000) { compose.waitForIdle(); went == route }

    @Test
    fun detailsShowFiguresAndDocumentThenCancelLeadsToReapply() {
        // newBorrower leaves this borrower signed in, so the screen loads the application as its
        // owner.
        newBorrower(c, "detailer", "0755000501", "30000501")
        val sent = applyDirectly(c, "Stock")
        // A small file with a PDF name is uploaded as proof of income, so the details show a
        // document with a View action.
        val pdf = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "payslip.pdf")
        pdf.writeBytes("%PDF-1.4\n%%EOF\n".toByteArray())
        // getOrThrow makes a failed upload stop the test here, before any UI is shown.
        runBlocking { c.documentRepository.uploadDocument(Uri.fromFile(pdf), sent.id, DocumentType.PROOF_OF_INCOME) {}.getOrThrow() }

        openDetails(sent.id)
        compose.waitFor(sent.applicationNumber)
        // applyDirectly asks for 5000, which is shown as KES 5,000.
        compose.waitFor("KES 5,000")
        compose.click("View")
        compose.waitFor("PROOF OF INCOME")
        // The viewer has to be closed before the buttons behind it can be clicked.
        compose.onNodeWithContentDescription("Close document viewer").performClick()
        compose.click("Upload Documents")
        waitForRoute("documents/${sent.id}")

        compose.click("Cancel Application")
        compose.onNodeWithText("Yes, cancel").performClick()
        compose.waitFor("Re-apply")
        // After the confirmation, the status is checked on the server as well as on screen.
        assertEquals(LoanApplicationStatus.CANCELLED, runBlocking { c.loanRepository.getApplication(sent.id).getOrThrow() }.status)
        compose.click("Re-apply")
        // 1 is the product id that applyDirectly always uses, followed by the cancelled
        // application's id.
        waitForRoute("reapply/1/${sent.id}")
    }

    @Test
    fun disbursedApplicationShowsItsLoanAndLeadsToPayment() {
        newBorrower(c, "payer", "0755000502", "30000502")
        val sent = applyDirectly(c, "Stock")
        // Each repository call acts as whoever is signed in, so the logins alternate: the admin
        // reviews and disburses, and the borrower accepts. The block ends as the borrower so the
        // screen opens for the owner.
        runBlocking {
            c.authRepository.login("admin@example.com", "Admin123!").getOrThrow()
            // Approves 4000 rather than the 5000 requested, so KES 4,000 on screen can only come
            // from the approved figure.
            val offer = c.loanRepository.reviewApplicationEnhanced(sent.id, "APPROVED", 4000.0, null, null).getOrThrow()
            c.authRepository.login("payer@example.com", "Passw0rd!").getOrThrow()
            // The review result carries the consent token that acceptLoan needs. The double bang
            // fails the test if no token came back.
            c.loanRepository.acceptLoan(offer.approvalConsentToken!!).getOrThrow()
            c.authRepository.login("admin@example.com", "Admin123!").getOrThrow()
            c.loanRepository.approveDisbursement(sent.id, null, "MPESA").getOrThrow()
            c.authRepository.login("payer@example.com", "Passw0rd!").getOrThrow()
        }
        openDetails(sent.id)
        compose.waitFor("Approved Amount")
        compose.waitFor("KES 4,000")
        compose.waitFor("Make a Payment")
        compose.click("Make a Payment")
        // The loan exists only after disbursement, and its id, not the application's, is what the
        // payment callback must receive.
        val loan = runBlocking { c.loanRepository.getLoanByApplicationId(sent.id).getOrThrow() }
        waitForRoute("pay/${loan!!.id}")
    }

    @Test
    fun unknownApplicationShowsTheErrorWithRetry() {
        // Signs in as an existing seeded account, so the failure comes from the unknown id rather
        // than from having no session.
        runBlocking { c.authRepository.login("borrower@example.com", "Borrower123!").getOrThrow() }
        openDetails("no-such-application")
        compose.waitFor("Loan application not found")
        compose.onNodeWithText("Retry").performClick()
        // Retry repeats the lookup, which fails the same way, so the error is expected to appear
        // again.
        compose.waitFor("Loan application not found")
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
