/*
 * Drives the admin application screens, the list and the detail with its review and disbursement
 * dialogs, inside a `NavHost` built like the app's routes. Setup runs through the repositories:
 * `newApplication` registers, verifies and applies as a fresh borrower, `upload` adds documents as
 * that borrower, and `acceptedOffer` approves the application and accepts the offer. Every helper
 * that changes user ends with the session as admin before the screen is shown. UI steps wait on
 * text or content descriptions through `count`, and results are checked again on the server with
 * `serverCopy`.
 */
package com.example.okoamkenya.ui.admin.applications

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.data.UserDocumentType
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.LoanApplication

/**
 * The admin application jobs (list, decision, disbursement) through their screens, joined as AppMain
 * joins them, with the real ViewModels and the backend replacement; each test's application comes from its own
 * new borrower, and the admin is the seed admin.
 */
@RunWith(RobolectricTestRunner::class)
class AdminApplicationJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The application provides both the container and the cache directory used for the upload
     * file.
     */
    private val app = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>()
    private val auth = app.container.authRepository
    private val loans = app.container.loanRepository
    /**
     * The route a callback reported. The detail screen's payment-history callback writes
     * `payments/<loanId>` here.
     */
    private var went = ""

    /**
     * The email is kept so the borrower can log back in later to upload or accept.
     */
    private class Borrower(val email: String, val application: LoanApplication)

    /** Registers and verifies a new borrower, completes the profile and applies for product 1 through the repositories. */
    private fun newApplication(lastName: String): Borrower = runBlocking {
        /**
         * `nanoTime` modulo 100,000,000, left-padded with '1' to eight digits. For example, 4567
         * becomes "11114567", which gives the phone 0711114567 and the national id 911114567 and
         * keeps the email unique.
         */
        val n = (System.nanoTime() % 100_000_000).toString().padStart(8, '1')
        val email = "$lastName.$n@example.com".lowercase()
        auth.register("Test", lastName, email, "07$n", PASSWORD).getOrThrow()
        app.container.verificationRepository.sendEmailOtp(email).getOrThrow()
        app.container.verificationRepository.verifyEmailOtp(email, TestBackend.lastCode(email)).getOrThrow()
        auth.updateProfile(nationalId = "9$n", dateOfBirth = "1990-01-01", address = "Moi Avenue", county = "Nairobi").getOrThrow()
        val a = loans.applyForLoan(
            productId = 1, amount = 5000.0, months = 2, purpose = "Stock for $lastName",
            employmentStatus = EmploymentStatus.EMPLOYED, consentToCredit = true, termsAccepted = true,
            userSelectedDurationValue = 2, totalDurationDays = 60
        ).getOrThrow()
        Borrower(email, a)
    }

    /** The borrower uploads profile documents through the app's repository. */
    private fun upload(b: Borrower, vararg types: UserDocumentType) = runBlocking {
        auth.login(b.email, PASSWORD).getOrThrow()
        // Writes 64 bytes (0 to 63) to one cache file, which is overwritten on each call and
        // uploaded once per requested type with an empty progress callback.
        val photo = File(app.cacheDir, "id.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        types.forEach { app.container.userDocumentRepository.uploadUserDocument(Uri.fromFile(photo), it) {}.getOrThrow() }
    }

    private fun asAdmin() = runBlocking { auth.login("admin@example.com", "Admin123!").getOrThrow() }

    /** Approved by the admin (documents skipped with a reason) and accepted by the borrower: awaits disbursement approval. */
    private fun acceptedOffer(lastName: String): LoanApplication {
        val b = newApplication(lastName)
        asAdmin()
        runBlocking {
            // Without skipping document verification, approval of a borrower with no documents is
            // refused, as the last decision test shows. A skip needs an override reason.
            loans.reviewApplicationEnhanced(b.application.id, "APPROVED", 5000.0, null, null,
                skipDocumentVerification = true, overrideReason = "Known customer").getOrThrow()
            auth.login(b.email, PASSWORD).getOrThrow()
            // `first` picks the offer for this application.
            val offer = loans.getPendingConsents().getOrThrow().first { it.applicationId == b.application.id }
            loans.acceptLoan(offer.consentToken).getOrThrow()
        }
        // Leaves the session as admin so that the screens shown next act as admin.
        asAdmin()
        return b.application
    }

    private fun serverCopy(id: String) = runBlocking { loans.getApplication(id).getOrThrow() }

    /** The two admin routes as AppMain declares them; [detailId] starts on the detail route. */
    private fun showAdminRoutes(detailId: String? = null) = compose.setContent {
        OkoaMkenyaTheme {
            val nav = rememberNavController()
            // Starting on the detail route without navigating works because `detailId` becomes the
            // argument's default value, which the detail screen's ViewModel reads.
            NavHost(nav, startDestination = if (detailId == null) "admin/applications" else "admin/applications/details/{applicationId}") {
                composable("admin/applications") {
                    AdminApplicationsScreen(upPress = { went = "up" }, onViewDetails = { nav.navigate("admin/applications/details/$it") },
                        onNavigateToLogin = { went = "login" })
                }
                composable("admin/applications/details/{applicationId}", arguments = listOf(navArgument("applicationId") {
                    type = NavType.StringType; detailId?.let { defaultValue = it }
                })) {
                    AdminApplicationDetailScreen(upPress = { nav.popBackStack() }, onNavigateToLogin = { went = "login" },
                        onNavigateToPaymentHistory = { went = "payments/$it" })
                }
            }
        }
    }

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text)).fetchSemanticsNodes().size

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.waitForIdle(); count(text, substring) > 0 }

    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.waitForIdle(); count(text) == 0 }

    /** Waits for the node, then scrolls to it where it sits in a scrolling column (dialog buttons do not). */
    private fun node(text: String): SemanticsNodeInteraction {
        waitFor(text)
        // `performScrollTo` throws for nodes outside a scrolling container, so the failure is
        // ignored there.
        return compose.onNode(hasText(text) or hasContentDescription(text)).also { runCatching { it.performScrollTo() } }
    }

    /** A tap through the node's click action, so that a snackbar over it cannot take the touch. */
    private fun click(text: String) = node(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun type(label: String, value: String) = node(label).performTextReplacement(value)

    @Test
    fun d4ListShowsStatsFiltersSearchesAndOpensDetails() {
        val mine = newApplication("Listed").application
        asAdmin()
        showAdminRoutes()
        waitFor(mine.applicationNumber)
        waitFor("Approval Rate")
        // These show that the statistics and the seed admin's greeting loaded alongside the list.
        waitFor("Hello, Amina")

        // The status chips are selectable nodes. "Rejected" hides the new submitted application
        // and "Submitted" brings it back.
        compose.onNode(hasText("Rejected") and isSelectable()).performClick()
        waitGone(mine.applicationNumber)
        compose.onNode(hasText("Submitted") and isSelectable()).performClick()
        waitFor(mine.applicationNumber)

        compose.onNodeWithText("Search applications").performTextInput("no such applicant")
        waitGone(mine.applicationNumber)
        waitFor("No applications found")
        // A lower-cased application number must still find the application.
        compose.onNodeWithText("Search applications").performTextReplacement(mine.applicationNumber.lowercase())
        waitFor(mine.applicationNumber)

        compose.onNodeWithText(mine.applicationNumber).performClick()
        waitFor("Review Readiness")
        waitFor("Purpose: Stock for Listed")
    }

    @Test
    fun d5DocumentViewedThenDecisionApprovesWithDocumentOverrideThenReapproves() {
        val b = newApplication("Decided")
        val mine = b.application
        upload(b, UserDocumentType.NATIONAL_ID_FRONT)
        asAdmin()
        showAdminRoutes(mine.id)
        // Opens the document viewer. Its title shows the type with spaces instead of underscores.
        click("View NATIONAL_ID_FRONT")
        waitFor("NATIONAL ID FRONT")
        waitFor("Open")
        compose.onNodeWithContentDescription("Close document viewer").performClick()
        waitGone("NATIONAL ID FRONT")

        click("Review Application")
        type("Approved Amount", "4000")
        click("Skip document verification")
        type("Override Reason", "Documents seen in branch")
        type("Review Notes", "Good payer")
        click("Submit Decision")
        waitFor("Application reviewed successfully")
        // The approved 4000 is shown with a thousands separator, as "KES 4,000".
        waitFor("Approved: KES 4,000")
        serverCopy(mine.id).let {
            assertEquals(LoanApplicationStatus.APPROVED, it.status)
            assertEquals(4000.0, it.approvedAmount!!, 0.0)
            assertEquals("Good payer", it.reviewNotes)
        }

        click("Re-approve")
        click("Retry the disbursement")
        click("Re-process")
        waitFor("Application re-processed successfully")
        // The backend log must hold two consent-token lines for this application, one from the
        // approval and one from the re-processing.
        assertEquals(2, TestBackend.log.count { mine.applicationNumber in it && "consent token" in it })
    }

    @Test
    fun d6DisbursementApprovedConfirmedManuallyAndFollowed() {
        val mine = acceptedOffer("Paid")
        showAdminRoutes(mine.id)
        waitFor("Disbursement awaiting approval")
        click("Approve Disbursement")
        // Choosing manual transfer leaves the disbursement in progress until a reference is
        // confirmed.
        click("Manual Transfer")
        waitFor("Disbursement initiated")
        waitFor("Disbursement in progress")

        click("Confirm Manual Disbursement")
        type("Transaction Reference", "QWE123RTY")
        click("Confirm")
        waitFor("Manual disbursement confirmed")
        waitFor("Reference: QWE123RTY")
        // A disbursed application carries a `loanId`, and that id is what the payment-history
        // callback must report.
        val loanId = serverCopy(mine.id).also { assertEquals(LoanApplicationStatus.DISBURSED, it.status) }.loanId!!
        click("View Payment History")
        assertEquals("payments/$loanId", went)
    }

    @Test
    fun d6DisbursementRejectedWithItsReason() {
        val mine = acceptedOffer("Refused")
        showAdminRoutes(mine.id)
        // No reason is typed, and the rejection is shown and stored as "Rejected by admin".
        click("Reject Disbursement")
        waitFor("Disbursement rejected")
        waitFor("Rejected: Rejected by admin")
        // After rejection the approve button is gone, so the count is exactly 0.
        assertEquals(0, count("Approve Disbursement"))
        assertEquals("Rejected by admin", serverCopy(mine.id).disbursementRejectionReason)
    }

    @Test
    fun decisionRefusedByServerOrWithoutOverrideReasonIsShownAndNothingChanges() {
        val mine = newApplication("Declined")
        asAdmin()
        showAdminRoutes(mine.application.id)
        click("Review Application")
        // Submitting the default decision without documents is refused by the server, and its
        // message is shown.
        click("Submit Decision")
        waitFor("Documents must be verified before approval")

        // Skipping guarantor verification without an override reason is stopped by the form's
        // required-field check before anything is sent.
        click("Skip guarantor verification")
        click("Submit Decision")
        waitFor("Please fill all required fields")
        // Neither refusal changed the application, which is still SUBMITTED.
        assertEquals(LoanApplicationStatus.SUBMITTED, serverCopy(mine.application.id).status)
    }

    @Test
    fun readinessShowsMissingDocumentsThenReadyThenNotAwaitingReviewOnceDecided() {
        val mine = newApplication("Ready")
        asAdmin()
        showAdminRoutes()
        node("Search applications").performTextInput(mine.application.applicationNumber.lowercase())
        waitFor(mine.application.applicationNumber)
        compose.onNodeWithText(mine.application.applicationNumber).performClick()
        waitFor("Approval needs the issues resolved or an override")
        // A new borrower has uploaded neither side of the national id, so both are listed as
        // missing.
        waitFor("• Missing: NATIONAL_ID_FRONT, NATIONAL_ID_BACK")

        // The upload logs in as the borrower, so `asAdmin` restores the admin session before the
        // screen is used again.
        upload(mine, UserDocumentType.NATIONAL_ID_FRONT, UserDocumentType.NATIONAL_ID_BACK)
        asAdmin()
        compose.onNodeWithContentDescription("Back").performClick()
        waitGone("Review Readiness")
        // Reopening the detail from the list loads it again, which picks up the uploaded
        // documents.
        compose.onNodeWithText(mine.application.applicationNumber).performClick()
        waitFor("Ready for approval")
        waitFor("View NATIONAL_ID_BACK")

        click("Review Application")
        // Choosing "Reject" makes the rejection reason the field to fill.
        compose.onNode(hasText("Reject") and isSelectable()).performClick()
        type("Rejection Reason", "Income too low")
        click("Submit Decision")
        waitFor("Not awaiting review")
        // Once decided, the application is no longer awaiting review, and the review button
        // disappears.
        assertEquals(0, count("Review Application"))
        assertEquals("Income too low", serverCopy(mine.application.id).rejectionReason)
    }

    companion object {
        /**
         * Shared by registration, borrower logins and uploads, so every new borrower can log back
         * in.
         */
        private const val PASSWORD = "Passw0rd!"
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
