/*
 * Drives MyLoansScreen under Robolectric against a backend that is started once for the whole
 * class, with loans seeded through ConsentSetup before the screen is composed. Each test composes
 * the screen, waits for texts to appear, and reads the navigation callbacks through went, which
 * every callback overwrites with a route-like string. Setup must finish before showMyLoans, so the
 * data exists when the screen loads.
 */
package com.example.okoamkenya.ui.loans

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.okoamkenya.ConsentSetup
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MyLoansScreen with its real ViewModel over the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class MyLoansJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Last navigation the screen asked for. It stays empty until a callback fires, so an assertion
     * after a click shows which callback ran.
     */
    private var went = ""

    /**
     * Passes once any node's text contains the fragment, so "KES 5," matches whatever digits
     * follow the comma. It fails after ten seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun showMyLoans() = compose.setContent {
        OkoaMkenyaTheme {
            MyLoansScreen(onNavigateToLoanDetails = { went = it }, onNavigateBack = {}, onNavigateToLogin = { went = "login" }, onNavigateToLoanPayment = { went = "pay $it" })
        }
    }

    @Test
    fun activeLoanShowsItsNextPaymentOpensItsPaymentsAndPays() {
        // Only the loan id is kept, because both the payment callback and the details callback
        // must pass it.
        val (_, loanId) = ConsentSetup.activeLoan()
        showMyLoans()
        waitFor("Salary Advance")
        waitFor("Next Payment")
        waitFor("Balance")
        waitFor("KES 5,")
        // The button is scrolled into view first because it can sit below the visible part of the
        // list.
        compose.onNodeWithText("Make Payment").performScrollTo().performClick()
        assertEquals("pay $loanId", went)
        compose.onNodeWithText("Salary Advance").performClick()
        assertEquals(loanId, went)
    }

    @Test
    fun loanPastItsDueDateShowsOverdueAndPayNow() {
        ConsentSetup.activeLoan(paidOutAgo = Duration.ofDays(40))
        showMyLoans()
        waitFor("Payment Overdue")
        // A loan paid out 40 days ago is expected to read as 10 days overdue.
        waitFor("10 days overdue")
        waitFor("Pay Now")
    }

    @Test
    fun withoutSessionGoesToLogin() {
        showMyLoans()
        // No one logs in within this test, so the screen is expected to call onNavigateToLogin.
        // went is not a node the wait could observe, so waitForIdle runs inside the loop to let
        // pending work run before each check.
        compose.waitUntil(10_000) { compose.waitForIdle(); went == "login" }
    }

    companion object {
        /**
         * Runs once before any test in the class, so all tests share one backend.
         */
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
