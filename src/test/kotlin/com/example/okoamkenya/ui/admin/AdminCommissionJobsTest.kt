/*
 * Runs the admin commission-payment job end to end on Robolectric: repositories from the running
 * application build one earned commission, and the Compose screen is driven by its visible text.
 * `earnedCommission` switches the logged-in user several times as agent, admin and borrower, in
 * the order the backend requires. It must finish before `setContent`, so the screen's first load
 * already sees the commission. After the UI steps, the test logs in again through the repositories
 * to read back what the server stored. `TestBackend` is started once for the class before any test
 * runs.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.referrals.CommissionStatus
import com.example.okoamkenya.network.PromoteToAgentRequest
import com.example.okoamkenya.ui.admin.commissions.AdminCommissionManagementScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin commission job through its screen, real ViewModel and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AdminCommissionJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Repositories come from the running application's container, so calls made here reach the
     * same backend replacement that the screen talks to.
     */
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private val auth = container.authRepository
    private val referrals = container.referralRepository
    private val loans = container.loanRepository

    /**
     * Each poll advances the test clock by 250 ms so that timed work on the screen can progress.
     * It matches substrings, so "Unpaid: 1 · KES 100" is also found inside a longer label. It
     * fails after 15 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeBy(250)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a click action as well as the text keeps the match to the button, because `onNode`
     * throws when the same text also appears as a plain label.
     */
    private fun tap(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * The default password is the one used when the agent and borrower are registered below.
     */
    private suspend fun login(email: String, password: String = "Passw0rd!") = auth.login(email, password).getOrThrow()

    /**
     * An earned commission, made the way the app makes one: an agent promoted with no minimum
     * repayment refers a borrower, whose loan is approved, accepted and paid out.
     */
    private fun earnedCommission(): Unit = runBlocking {
        auth.register("Tumaini", "Agent", "tumaini.agent@wt12.example.com", "0799120011", "Passw0rd!").getOrThrow()
        // Registration leaves the new user logged in, which is why the current user here is the
        // agent whose id the promotion needs.
        val agentUser = auth.getCurrentUser()!!
        login("admin@example.com", "Admin123!")
        // The returned referral code goes into the borrower's registration, and that is what ties
        // the borrower, and later the commission, to this agent.
        val code = referrals.promoteUserToAgent(agentUser.id, PromoteToAgentRequest(minimumRepaymentPercentage = 0.0)).getOrThrow().referralCode
        auth.register("Zawadi", "Borrower", "zawadi.user@wt12.example.com", "0799120012", "Passw0rd!", code).getOrThrow()
        container.verificationRepository.sendEmailOtp("zawadi.user@wt12.example.com").getOrThrow()
        // The OTP sent on the previous line is read back from `TestBackend`, because no inbox
        // exists in tests.
        container.verificationRepository.verifyEmailOtp("zawadi.user@wt12.example.com", TestBackend.lastCode("zawadi.user@wt12.example.com")).getOrThrow()
        auth.updateProfile(nationalId = "29912012", dateOfBirth = "1994-02-01", address = "7 Tom Mboya Street", county = "Nairobi").getOrThrow()
        val app = loans.applyForLoan(
            productId = 1, amount = 4000.0, months = 1, purpose = "School fees", employmentStatus = EmploymentStatus.EMPLOYED,
            consentToCredit = true, termsAccepted = true, userSelectedDurationValue = 1, totalDurationDays = 30
        ).getOrThrow()
        // Approval must be made as admin. Later calls act as whoever logged in last, so every role
        // change needs its own login.
        login("admin@example.com", "Admin123!")
        loans.reviewApplicationEnhanced(app.id, "APPROVED", 4000.0, null, null, true, true, "Documents checked in person").getOrThrow()
        login("zawadi.user@wt12.example.com")
        // `single()` fails unless the borrower has exactly one pending consent, which holds here
        // because the borrower was just created with one application.
        loans.acceptLoan(loans.getPendingConsents().getOrThrow().single().consentToken).getOrThrow()
        login("admin@example.com", "Admin123!")
        loans.approveDisbursement(app.id, null, "MPESA").getOrThrow()
    }

    @Test
    fun commissionsFilterByAgentAndPayingOneNeedsAReferenceAndTakesItOffTheUnpaidList() {
        // The data is created before the content is set, so the screen's first fetch already
        // includes the commission.
        earnedCommission()
        compose.setContent { OkoaMkenyaTheme { AdminCommissionManagementScreen(upPress = {}, onNavigateToLogin = {}) } }
        waitFor("Search commissions")
        compose.onNodeWithText("Search commissions").performTextInput("Zawadi")
        waitFor("Zawadi Borrower")
        tap("This agent only")
        // Choosing the agent filter shows its label; the unpaid total below must still count the
        // one commission.
        waitFor("Agent of Zawadi Borrower · All agents")
        waitFor("Unpaid: 1 · KES 100")
        // Swapping the search to "nobody" and back checks that the unpaid count and amount follow
        // the search text in both directions, from 1 · KES 100 to 0 · KES 0 and back.
        compose.onNodeWithText("Search commissions").performTextReplacement("nobody")
        waitFor("Unpaid: 0 · KES 0")
        compose.onNodeWithText("Search commissions").performTextReplacement("Zawadi")
        waitFor("Unpaid: 1 · KES 100")

        // The first confirm is sent with an empty reference and must be refused with a message
        // before any payment is made.
        tap("Pay")
        tap("Confirm Payment")
        waitFor("Payment reference is required")
        compose.onNodeWithText("Payment Reference").performTextInput("QX12PAY")
        tap("BANK_TRANSFER")
        tap("Confirm Payment")
        waitFor("Commission paid successfully")
        waitFor("No unpaid commissions")

        // The agent's own commission list has to show the payment, with the reference and method
        // chosen in the dialog.
        val paid = runBlocking { login("tumaini.agent@wt12.example.com"); referrals.getMyCommissions().getOrThrow() }.single()
        assertEquals(CommissionStatus.PAID, paid.status)
        assertEquals("QX12PAY", paid.paymentReference)
        assertEquals("BANK_TRANSFER", paid.paymentMethod)
        // Logging back in as admin is needed because the unpaid list is read with admin rights.
        val unpaid = runBlocking { login("admin@example.com", "Admin123!"); referrals.getUnpaidCommissions(null).getOrThrow() }
        assertTrue(unpaid.commissions.none { it.id == paid.id })
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
