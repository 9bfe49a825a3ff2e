/*
 * Runs product browsing and the loan calculator against the real container and TestBackend. The
 * calculator recomputes after a debounce, so waiting here also moves the main looper's clock
 * forward. The last test holds the backend store's monitor from another thread, which keeps one
 * calculation in flight while the amount changes underneath it.
 */
package com.example.okoamkenya.ui.loans

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.ui.loans.products.LoanProductsScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Browse products and product details with the calculator, through their screens, real ViewModels and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class BorrowerLoanProductJobsTest {
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private val auth = container.authRepository
    private var went = ""

    private fun show(content: @Composable () -> Unit) = compose.setContent { OkoaMkenyaTheme { content() } }

    /** Moves the main looper's clock too, so that the calculator's debounce runs out. */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Each poll moves the Robolectric main looper forward 200 ms before checking, so delayed
        // work posted there can run while the test waits.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); compose.waitForIdle()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun productListShowsTheCatalogueAndOpensAProduct() {
        runBlocking { auth.login("borrower@example.com", "Borrower123!").getOrThrow() }
        show {
            LoanProductsScreen(onNavigateToProductDetails = { went = "details:$it" },
                onNavigateToMyApplications = { went = "applications" }, onNavigateToLogin = { went = "login" })
        }
        waitFor("Salary Advance")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Dharura Daily"))
        compose.onNodeWithText("KES 5,000 – KES 100,000").assertExists()
        compose.onNodeWithText("Biashara Boost").performClick()
        // The tap hands on the product's id, which is 2 for this product.
        assertEquals("details:2", went)
        val boost = runBlocking { container.loanRepository.getLoanProduct(2).getOrThrow() }
        // Fetches product 2 and checks that its fee text ends with a percentage part; the text
        // itself is the failure message.
        assertTrue(boost.getProcessingFeesDisplay(), boost.getProcessingFeesDisplay().endsWith(" + 1.5%"))
        compose.onNodeWithContentDescription("My Applications").performClick()
        assertEquals("applications", went)
    }

    @Test
    fun calculatorShowsOutOfRangeValuesOnTheirFieldsThenTheRepaymentAndHandsItToApply() {
        runBlocking { auth.login("borrower@example.com", "Borrower123!").getOrThrow() }
        var applied = ""
        show {
            // As AppNavGraph hosts it: the ViewModel reads "loanId" from the entry.
            NavHost(rememberNavController(), startDestination = "loans/details/{loanId}") {
                composable("loans/details/{loanId}", listOf(navArgument("loanId") { type = NavType.IntType; defaultValue = 1 })) {
                    LoanDetailsScreen(
                        productId = it.arguments!!.getInt("loanId"), upPress = {},
                        onApplyLoanClick = { product, amount, days, frequency -> applied = "${product.id} $amount $days $frequency" },
                        onNavigateToLogin = { went = "login" }
                    )
                }
            }
        }
        waitFor("Monthly Payment")
        compose.onNodeWithText("Loan Amount (KES)").performTextReplacement("60000")
        // 60,000 is over product 1's maximum of 50,000, and the error appears on the amount field.
        waitFor("Maximum is KES 50,000")
        // The amount goes back into range first, so only the duration error can show next.
        compose.onNodeWithText("Loan Amount (KES)").performTextReplacement("10000")
        compose.onNodeWithText("Duration (months)").performTextReplacement("7")
        // Three months are handed on as 90 days, so seven months come to 210, past the 180-day
        // limit.
        waitFor("Maximum duration is 180 days")

        compose.onNodeWithText("Duration (months)").performTextReplacement("3")
        // For 10,000 over 3 months at 5% a month, the screen shows the total, the monthly payment,
        // a fee of 300 and the early-payment saving.
        waitFor("KES 11,599.99")
        compose.onNodeWithText("KES 3,866.66").assertExists()
        compose.onNodeWithText("KES 300").assertExists()
        compose.onNodeWithText("Interest (5.0% per month)").assertExists()
        compose.onNodeWithText("Pay 45 days early and save KES 750").assertExists()
        compose.onNodeWithText("Apply for this Loan").performScrollTo().performClick()
        // Apply hands on the product id, the amount, the duration in days (3 months as 90) and the
        // frequency.
        assertEquals("1 10000.0 90 MONTHLY", applied)

        // An amount out of range, typed while the calculation for the one before is still under way,
        // keeps its error: that calculation's late answer shows nothing.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // held makes the main thread wait until the monitor is really taken, so the next backend
        // request is sure to wait for release.
        thread { synchronized(TestBackend.store) { held.countDown(); release.await() } }
        held.await()
        // An indeterminate progress indicator marks a calculation in flight.
        val calculating = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        compose.onNodeWithText("Loan Amount (KES)").performTextReplacement("20000")
        // Waits until the calculation for 20,000 has started, so the out-of-range value is typed
        // while it is still pending.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); compose.onAllNodes(calculating).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Loan Amount (KES)").performTextReplacement("60000")
        // Lets the held calculation finish; its answer now arrives after 60,000 was typed.
        release.countDown()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); compose.onAllNodes(calculating).fetchSemanticsNodes().isEmpty() }
        // The error for 60,000 must still be there once the spinner is gone.
        compose.onNodeWithText("Maximum is KES 50,000", substring = true).assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
