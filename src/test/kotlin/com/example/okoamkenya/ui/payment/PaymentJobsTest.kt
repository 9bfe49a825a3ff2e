/*
 * Drives the loan repayment screens in Robolectric against a locally started backend, and checks
 * both what the screen shows and what the server recorded. Each test gets a fresh active loan,
 * renders one screen with a PaymentViewModel built by the app's factory, and waits for text to
 * appear. It then reads the loan or its payments straight through the app container's
 * repositories. Admin and borrower sessions are switched through ConsentSetup, and the backend is
 * started once for the whole class.
 */
package com.example.okoamkenya.ui.payment

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ConsentSetup
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MakePaymentScreen and PaymentHistoryScreen with PaymentViewModel over the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    /**
     * setContent may be called only once per test with this rule, so each test renders through
     * exactly one of the show helpers.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * The container's repositories let the tests read the server's state directly, so their
     * assertions do not depend only on what the UI displays.
     */
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container

    /**
     * Matching is by substring because texts such as "KES 1,500" or "MPESA" sit inside longer
     * labels; waitUntil fails the test if nothing matches within 10 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks once without waiting, so it only means something after a waitFor has shown that the
     * screen has finished loading.
     */
    private fun absent(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    /** The factory's PaymentViewModel, given the loan id as the navigation route's arguments give it. */
    @Composable
    private fun paymentViewModel(loanId: String): PaymentViewModel {
        // The cast throws unless the composition's owner also supplies default creation extras;
        // those extras are copied so the factory still gets what it normally needs.
        val owner = LocalViewModelStoreOwner.current as HasDefaultViewModelProviderFactory
        // Putting loanId under DEFAULT_ARGS_KEY makes it reach the ViewModel's saved state the
        // same way a navigation argument would.
        val extras = MutableCreationExtras(owner.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf("loanId" to loanId)) }
        return viewModel(factory = AppViewModelProvider.Factory, extras = extras)
    }

    /**
     * getOrThrow turns a failed fetch into a test failure instead of a silent default.
     */
    private fun loan(id: String) = runBlocking { container.loanRepository.getLoan(id).getOrThrow() }

    private fun showMakePayment(loanId: String) = compose.setContent {
        OkoaMkenyaTheme { MakePaymentScreen(upPress = {}, onNavigateToLogin = {}, viewModel = paymentViewModel(loanId)) }
    }

    private fun showHistory(loanId: String) = compose.setContent {
        OkoaMkenyaTheme { PaymentHistoryScreen({}, {}, false, paymentViewModel(loanId)) }
    }

    @Test
    fun borrowerPaysPartOfTheLoanByMpesaAndSeesItInTheHistory() {
        // activeLoan returns a pair of the borrower's email and the loan id, as the admin test
        // below shows; only the id is needed here.
        val (_, loanId) = ConsentSetup.activeLoan()
        showMakePayment(loanId)
        // Typing before the balance appears could target a field that the loading state replaces.
        waitFor("Outstanding balance")
        compose.onNodeWithText("Amount (KES)").performTextInput("1000")
        // performScrollTo is needed because the button can sit below the visible area of the test
        // screen.
        compose.onNodeWithText("Pay Now").performScrollTo().performClick()
        waitFor("MPESA")
        waitFor("Payment received")
        // The delta of 0.001 absorbs floating-point noise in the stored amount.
        assertEquals(1000.0, loan(loanId).amountPaid, 0.001)
        // A second payment while the first's snackbar shows also reloads the screen and clears the field.
        compose.onNodeWithText("Amount (KES)").performTextInput("500")
        // performClick injects a touch that would land on the snackbar, while the semantics action
        // calls the button's click handler directly.
        compose.onNodeWithText("Pay Now").performSemanticsAction(SemanticsActions.OnClick) // the snackbar covers it
        // 1000 plus 500 gives 1500, shown with a thousands separator once the screen reloads after
        // the second payment.
        waitFor("KES 1,500")
        compose.onNodeWithText("Amount (KES)").assert(hasText("500").not())
        assertEquals(1500.0, loan(loanId).amountPaid, 0.001)
    }

    @Test
    fun paymentAboveTheBalanceIsRefusedWithTheServersReason() {
        val (_, loanId) = ConsentSetup.activeLoan()
        showMakePayment(loanId)
        waitFor("Outstanding balance")
        // 999999 is far above the fresh loan's balance, so the server's refusal text should appear
        // and nothing should be booked.
        compose.onNodeWithText("Amount (KES)").performTextInput("999999")
        compose.onNodeWithText("Pay Now").performScrollTo().performClick()
        waitFor("exceeds the outstanding balance")
        assertEquals(0.0, loan(loanId).amountPaid, 0.001)
    }

    @Test
    fun adminRecordsAManualPaymentOnTheHistory() {
        val (email, loanId) = ConsentSetup.activeLoan()
        // Switches the app's session to the admin so the history screen offers the manual-payment
        // button.
        ConsentSetup.logIn("admin@example.com", "Admin123!")
        showHistory(loanId)
        waitFor("Record Manual Payment")
        compose.onNodeWithText("Record Manual Payment").performClick()
        compose.onNodeWithText("Amount (KES)").performTextInput("500")
        // Adding the loan id makes the reference unique to this test, so the check at the end
        // cannot match another test's payment.
        compose.onNodeWithText("Reference").performTextInput("RCPT-$loanId")
        compose.onNodeWithText("Record").performClick()
        waitFor("CASH · ")
        assertEquals(500.0, loan(loanId).amountPaid, 0.001)
        // single() throws unless exactly one payment exists, so this also proves that the manual
        // payment was recorded only once.
        val recorded = runBlocking { container.paymentRepository.getPayments(loanId).getOrThrow().payments.single() }
        assertEquals("RCPT-$loanId", recorded.externalReference)
        // Restores the borrower's session after the admin part of the test.
        ConsentSetup.logIn(email)
    }

    @Test
    fun borrowerHistoryListsOwnPaymentsWithoutTheAdminRecordButton() {
        val (_, loanId) = ConsentSetup.activeLoan()
        // Seeds the payment through the repository instead of the UI, so this test covers only the
        // history screen.
        runBlocking { container.paymentRepository.initiatePayment(loanId, 750.0, "", null).getOrThrow() }
        showHistory(loanId)
        waitFor("MPESA")
        // Waiting for the schedule makes sure the whole screen has loaded before the button's
        // absence is checked; otherwise a loading screen would pass trivially.
        waitFor("Repayment Schedule")
        assertTrue(absent("Record Manual Payment"))
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
