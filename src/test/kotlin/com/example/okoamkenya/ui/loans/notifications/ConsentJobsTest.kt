/*
 * Tests the borrower's answers to a loan offer on LoanConsentScreen: reading the terms, accepting,
 * asking for more time, declining, and accepting late within the grace period.
 * ConsentSetup.approvedOffer prepares an approved application with an offer before the screen is
 * composed, optionally issued some hours back. After each answer, the test waits for the screen's
 * message and then reads the borrower's only application through the repository to see what status
 * the server stored.
 */
package com.example.okoamkenya.ui.loans.notifications

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.ConsentSetup
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ApprovalConsentStatus

/** The borrower answers a loan offer on LoanConsentScreen, with its real ViewModel and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class ConsentJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Used only after the UI acts, to read back what the server stored.
     */
    private val loans = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container.loanRepository

    /**
     * Passes once any node's text contains the fragment, and fails after ten seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The card's buttons are off while the ViewModel reloads the offers. */
    private fun clickWhenEnabled(text: String) {
        // Requires the exact text and an enabled node, so a disabled button with the same label
        // does not count.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    /**
     * upPress does nothing because no test leaves the screen.
     */
    private fun showConsents() = compose.setContent { OkoaMkenyaTheme { LoanConsentScreen(upPress = {}) } }

    /**
     * single also fails the test if setup left more or fewer than one application.
     */
    private fun myApplication() = runBlocking { loans.getMyApplications().getOrThrow().single() }

    @Test
    fun borrowerReadsTheTermsByTokenAndAcceptsTheOffer() {
        ConsentSetup.approvedOffer()
        showConsents()
        // The approved 5000 shows as KES 5,000.
        waitFor("Approved: KES 5,000")
        compose.onNodeWithText("View terms").performClick()
        waitFor("Total to repay")
        // The terms are closed so the card's buttons can be clicked.
        compose.onNodeWithText("Close").performClick()
        clickWhenEnabled("Accept Offer")
        waitFor("Loan offer accepted")
        // After acceptance, no offer is expected to remain in the list.
        waitFor("No loan offers are waiting")
        assertEquals(ApprovalConsentStatus.ACCEPTED, myApplication().approvalConsentStatus)
    }

    @Test
    fun borrowerAsksForMoreTimeThenDeclinesWithAReason() {
        ConsentSetup.approvedOffer()
        showConsents()
        clickWhenEnabled("Request More Time")
        // Uses replacement rather than input in case the field starts with a value.
        compose.onNodeWithText("Extra days").performTextReplacement("2")
        compose.onNodeWithText("Reason").performTextInput("Waiting for my salary")
        compose.onNodeWithText("Send Request").performClick()
        waitFor("Offer extended by 2 day(s)")
        // The server is expected to count exactly one extension request.
        assertEquals(1, myApplication().consentExtensionCount)

        // The offer stays open after the extension, so it can still be declined.
        clickWhenEnabled("Decline")
        compose.onNodeWithText("Reason (optional)").performTextInput("Found a cheaper loan")
        compose.onNodeWithText("Yes, decline").performClick()
        waitFor("Loan offer declined")
        val app = myApplication()
        assertEquals(ApprovalConsentStatus.REJECTED, app.approvalConsentStatus)
        assertEquals("Found a cheaper loan", app.userConsentNotes)
    }

    @Test
    fun offerPastItsWindowCanStillBeAcceptedInTheGracePeriod() {
        // 50 hours after issue is past the offer's window but within grace, which the screen's
        // grace period text shows.
        ConsentSetup.approvedOffer(issuedAgo = Duration.ofHours(50))
        showConsents()
        waitFor("grace period")
        clickWhenEnabled("Accept Offer")
        waitFor("Loan offer accepted")
        // Compared with true because the field may be null.
        assertTrue(myApplication().acceptedInGracePeriod == true)
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
