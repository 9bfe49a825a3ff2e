/*
 * Drives the agent's dashboard, referrals, review list and detail, and commissions screens against
 * the app's real container and the in-process TestBackend. Each test first builds its data through
 * the repositories inside runBlocking, then signs the agent in and shows one screen. Navigation
 * callbacks write a route name into went, which the assertions and waitForRoute read. TestBackend
 * starts once for the class, so every account made here stays in its store. That is why each test
 * uses its own first name and phone: borrower builds the email from the name, so reusing a name
 * would register the same address twice.
 */
package com.example.okoamkenya.ui.agent

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.referrals.AgentReviewRequest
import com.example.okoamkenya.ui.agent.referrals.AgentReferralsScreen
import com.example.okoamkenya.ui.agent.reviews.AgentApplicationReviewsScreen
import com.example.okoamkenya.ui.agent.reviews.AgentReviewDetailScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The agent jobs through their screens, real ViewModels and the backend replacement, signed in
 * as the seed agent (code AGT001). Referrals are made by registering borrowers with that code.
 */
@RunWith(RobolectricTestRunner::class)
class AgentJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Taken from the test Application, so a login made through auth is the session the screens'
     * ViewModels also use.
     */
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private val auth = container.authRepository
    private val loans = container.loanRepository
    /**
     * Name of the last navigation callback that fired, and empty until one does; tests compare it
     * right after a tap.
     */
    private var went = ""
    /**
     * Assigned during composition in showReviews, so it can only be used after showReviews has
     * run, and only from the UI thread.
     */
    private lateinit var nav: NavHostController

    /**
     * getOrThrow turns a failed login into an exception, so a failing setup step stops the test
     * there and not at a later wait.
     */
    private fun logIn(email: String, password: String) = runBlocking { auth.login(email, password).getOrThrow() }
    private fun logInAgent() = logIn("agent@example.com", "Agent123!")

    /** A new borrower, referred by the agent when [code] is given, with an open application when [apply]; (userId, applicationId). */
    private fun borrower(first: String, phone: String, code: String? = "AGT001", apply: Boolean = false): Pair<String, String> = runBlocking {
        val email = "${first.lowercase()}.agentjobs@example.com"
        // The code is passed as the referral code; null registers a borrower with no referrer, and
        // the refusal test depends on that.
        val user = auth.register(first, "Mteja", email, phone, PASSWORD, code).getOrThrow().user
        var appId = ""
        if (apply) {
            container.verificationRepository.sendEmailOtp(email).getOrThrow()
            container.verificationRepository.verifyEmailOtp(email, TestBackend.lastCode(email)).getOrThrow()
            // The national ID is "3" followed by the phone's last seven digits: 0755100003 gives
            // 35100003. IDs stay distinct as long as the phones do.
            auth.updateProfile(nationalId = "3" + phone.takeLast(7), dateOfBirth = "1992-04-01", address = "7 Tom Mboya Street", county = "Nairobi").getOrThrow()
            // A one-month, 30-day application for 5,000 on product 1; only its id is kept, so it
            // can be opened or reviewed later.
            appId = loans.applyForLoan(
                productId = 1, amount = 5000.0, months = 1, purpose = "School fees", employmentStatus = EmploymentStatus.EMPLOYED,
                consentToCredit = true, termsAccepted = true, userSelectedDurationValue = 1, totalDurationDays = 30
            ).getOrThrow().id
        }
        // appId is still empty when apply is false, so callers that do not apply must ignore the
        // second value.
        user.id to appId
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The opposite of waitFor: it keeps polling while any node still contains the text, and
     * waitUntil throws after 10 seconds.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    /** Idles the main looper too, where the ViewModels' results arrive. */
    private fun waitForRoute(route: String) = compose.waitUntil(10_000) {
        // went is compared only after idling, so a route set by a callback during that idle is
        // seen in the same poll.
        compose.waitForIdle(); compose.mainClock.advanceTimeBy(200); went == route
    }

    /**
     * onNode needs exactly one container that supports scroll-to-node; it scrolls until a matching
     * item has been composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * setContent may run only once per test, so each test calls show or showReviews a single time.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent { OkoaMkenyaTheme { content() } }

    /** The review list and the review detail, joined as the app's navigation graph joins them. */
    private fun showReviews() = show {
        nav = rememberNavController()
        NavHost(nav, startDestination = "agent/review") {
            composable("agent/review") {
                AgentApplicationReviewsScreen(
                    upPress = { went = "up" },
                    onViewDetails = { userId, appId -> nav.navigate("agent/review/detail/$userId/$appId") },
                    onNavigateToLogin = { went = "login" }
                )
            }
            composable("agent/review/detail/{referralUserId}/{applicationId}") {
                // "back" is recorded before the pop, so waitForRoute("back") in the detail test
                // means the submission finished and the screen asked to leave.
                AgentReviewDetailScreen(upPress = { went = "back"; nav.popBackStack() }, onNavigateToLogin = { went = "login" })
            }
        }
    }

    @Test
    fun dashboardShowsProfileMetricsRecentReferralsAndLinks() {
        borrower("Achieng", "0755100001")
        logInAgent()
        show {
            AgentDashboardScreen(
                onNavigateToLogin = { went = "login" }, onNavigateToCommission = { went = "commissions" },
                onNavigateToReferrals = { went = "referrals" }, onNavigateToAgentReviewApplications = { went = "reviews" },
                onNavigateToManageAgents = { went = "agents" }
            )
        }
        // The agent's code on screen shows the profile has loaded before the metric cards are
        // tapped.
        waitFor("Referral code: AGT001")
        tap("Pending Reviews")
        assertEquals("reviews", went)
        tap("Total Referrals")
        assertEquals("referrals", went)
        tap("Commission Earned")
        assertEquals("commissions", went)
        scrollTo("Achieng Mteja")
    }

    @Test
    fun referralsAreSearchedAndFilteredByStatus() {
        borrower("Baraka", "0755100002")
        logInAgent()
        show { AgentReferralsScreen(upPress = { went = "up" }, onNavigateToDetails = { went = "details" }, onNavigateToLogin = { went = "login" }) }
        waitFor("Baraka Mteja")
        compose.onNodeWithText("Search referrals").performTextInput("no such name")
        waitFor("No referrals match your search")
        // A lowercase query still finds the capitalised name. "1 of " is the start of the count
        // line shown under a match.
        compose.onNodeWithText("Search referrals").performTextReplacement("baraka")
        waitFor("1 of ")
        tap("Baraka Mteja")
        assertEquals("details", went)
        // A referral without an application is PENDING on the server: the Active filter leaves it out
        tap("Active")
        waitGone("Baraka Mteja")
        tap("Pending")
        waitFor("Baraka Mteja")
    }

    @Test
    fun reviewListShowsOnlyApplicationsAwaitingReview() {
        val (_, appId) = borrower("Chebet", "0755100003", apply = true)
        logInAgent()
        showReviews()
        waitFor("Chebet Mteja")
        // The review is sent through the repository, not through the screen, so the row on screen
        // stays until the list reloads.
        runBlocking { container.referralRepository.reviewLoanApplication(appId, AgentReviewRequest("REJECTED", "Income too low")).getOrThrow() }
        // Opening it and coming back reloads the list, which then leaves the reviewed application out
        tap("Chebet Mteja")
        waitFor("Name: Chebet Mteja")
        compose.onNodeWithContentDescription("Back").performClick()
        waitGone("Chebet Mteja")
    }

    @Test
    fun reviewDetailSendsTheAgentsReview() {
        val (userId, appId) = borrower("Dalmas", "0755100004", apply = true)
        logInAgent()
        showReviews()
        waitFor("Dalmas Mteja")
        tap("Dalmas Mteja")
        waitFor("Name: Dalmas Mteja")
        scrollTo("Your Review")
        // The form runs past the screen, so each control is scrolled into view before it is used.
        tap("Approve")
        compose.onNodeWithText("Review Notes").performScrollTo().performTextInput("Known customer, steady income")
        compose.onNodeWithText("Risk Score (0-100)").performScrollTo().performTextInput("35")
        tap("Medium")
        compose.onNodeWithText("Add a recommendation").performScrollTo().performTextInput("Start with a small amount")
        // Adds the typed recommendation to the list that is later asserted as a single entry.
        compose.onNodeWithContentDescription("Add").performScrollTo().performClick()
        scrollTo("Submit Review")
        tap("Submit Review")
        waitForRoute("back")
        // The fields are read back from the backend, so the checks cover what was stored: the
        // Approve and Medium choices arrive as APPROVED and MEDIUM.
        val app = runBlocking { loans.getReferralApplication(userId, appId).getOrThrow() }
        assertEquals("APPROVED", app.agentReviewStatus)
        assertEquals("Known customer, steady income", app.agentReviewNotes)
        assertEquals(35, app.agentRiskScore)
        assertEquals("MEDIUM", app.agentRiskCategory)
        assertEquals(listOf("Start with a small amount"), app.agentRecommendations)
    }

    @Test
    fun reviewIsRefusedForAnApplicationNotReferredByThisAgent() {
        // With no code, the borrower has no referrer. The agent's list never shows this
        // application, so the detail route is opened directly.
        val (userId, appId) = borrower("Esther", "0755100005", code = null, apply = true)
        logInAgent()
        showReviews()
        compose.runOnUiThread { nav.navigate("agent/review/detail/$userId/$appId") }
        waitFor("This application could not be loaded")
        // Besides the screen's error, the repository call itself must fail for an application
        // outside the agent's referrals.
        assertTrue(runBlocking { container.referralRepository.reviewLoanApplication(appId, AgentReviewRequest("APPROVED", "x")).isFailure })
    }

    @Test
    fun commissionsShowSummaryAndFilterByStatus() {
        val (_, appId) = borrower("Faraji", "0755100006", apply = true)
        // Carries the application through to disbursement, each step signed in as the role that
        // makes it. The agent reviews it, the admin approves it with document checks skipped, the
        // borrower accepts through this application's pending consent token, and the admin
        // disburses it. Each login replaces the session used by the next call.
        runBlocking {
            logInAgent()
            container.referralRepository.reviewLoanApplication(appId, AgentReviewRequest("APPROVED", "Good")).getOrThrow()
            logIn("admin@example.com", "Admin123!")
            loans.reviewApplicationEnhanced(appId, "APPROVED", 5000.0, null, null, skipDocumentVerification = true, overrideReason = "Known borrower").getOrThrow()
            logIn("faraji.agentjobs@example.com", PASSWORD)
            loans.acceptLoan(loans.getPendingConsents().getOrThrow().first { it.applicationId == appId }.consentToken).getOrThrow()
            logIn("admin@example.com", "Admin123!")
            loans.approveDisbursement(appId, null, "MPESA").getOrThrow()
        }
        // The last setup step left the admin signed in, so the agent signs back in before the
        // screen loads.
        logInAgent()
        show { AgentCommissionsScreen(upPress = { went = "up" }, onNavigateToLogin = { went = "login" }) }
        waitFor("Faraji Mteja")
        // The disbursed loan's commission is pending, so the Paid filter has to hide the row and
        // Pending has to bring it back.
        waitFor("Pending: KES ")
        tap("Paid")
        waitGone("Faraji Mteja")
        tap("Pending")
        waitFor("Faraji Mteja")
    }

    companion object {
        private const val PASSWORD = "Passw0rd!"
        /**
         * Runs once before any test in the class, which is why accounts persist from one test to
         * the next.
         */
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
