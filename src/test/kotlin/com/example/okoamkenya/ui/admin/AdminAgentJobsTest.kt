/*
 * Runs the admin agent screens with their real ViewModels against the backend replacement, after
 * signing in as the seeded admin through the repositories. show sets content once and then swaps
 * the composable held in screen, so a test can change screens without a second setContent.
 * Navigation callbacks outside the screens under test only record a label in went. Setup such as
 * creating, verifying or suspending agents goes straight through referralRepository.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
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
import com.example.okoamkenya.model.referrals.AgentStatus
import com.example.okoamkenya.model.referrals.CreateAgentRequest
import com.example.okoamkenya.network.PromoteToAgentRequest
import com.example.okoamkenya.ui.admin.agents.AdminAgentDetailScreen
import com.example.okoamkenya.ui.admin.agents.AdminAgentsScreen
import com.example.okoamkenya.ui.admin.agents.AdminCreateAgentScreen
import com.example.okoamkenya.ui.auth.registration.RegisterScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin agent jobs through their screens, real ViewModels and the backend replacement, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class AdminAgentJobsTest {
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private val auth = container.authRepository
    private val referrals = container.referralRepository
    /**
     * Holds the label of the last navigation callback that fired.
     */
    private var went = ""
    /**
     * Observed state, so assigning a new composable recomposes the content set in show.
     */
    private val screen = mutableStateOf<(@Composable () -> Unit)?>(null)

    private fun show(content: @Composable () -> Unit) {
        // A compose rule allows only one setContent, hence the guard. The content reads
        // screen.value on every composition.
        if (screen.value == null) compose.setContent { OkoaMkenyaTheme { screen.value?.invoke() } }
        screen.value = content
        // Waits for recomposition to settle so the next lookup sees the new screen.
        compose.waitForIdle()
    }

    /** The agents list and the detail route as AppMain joins them. */
    private fun showAgentScreens() = show {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "admin/agent") {
            composable("admin/agent") {
                AdminAgentsScreen(
                    upPress = { went = "back" }, onViewAgentDetails = { nav.navigate("admin/agent/detail/$it") },
                    onViewCommissions = { went = "commissions" }, onCreateAgentClick = { went = "create" },
                    onNavigateToLogin = { went = "login" }
                )
            }
            // upPress pops back to the list, where the detail test then reads the agent's changed
            // status.
            composable("admin/agent/detail/{agentId}", listOf(navArgument("agentId") { type = NavType.StringType })) {
                AdminAgentDetailScreen(upPress = { nav.popBackStack() }, onNavigateToLogin = { went = "login" })
            }
        }
    }

    /** Advances the clock too, so snackbars end and the reloads behind them run. */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(15_000) {
        // With present false the wait ends once no node contains the text, which is how a filter
        // hiding an agent is seen.
        compose.mainClock.advanceTimeBy(250)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * type and click scroll the node into view first. tap skips that step, for dialog and menu
     * items.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    private fun click(label: String) = compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    private fun tap(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    private fun actions() = compose.onNodeWithContentDescription("Actions").performClick()

    private fun asAdmin() = runBlocking { auth.login("admin@example.com", "Admin123!").getOrThrow() }
    /**
     * Needs a signed-in admin. Callers expect this email to match one agent or none.
     */
    private fun agentOf(email: String) = runBlocking { referrals.getAllAgents().getOrThrow() }.filter { it.user.email == email }

    /** A new agent, pending verification, made by the admin; returns its referral code and id. */
    private fun newAgent(first: String, email: String, phone: String): Pair<String, String> = runBlocking {
        asAdmin()
        val code = referrals.createAgent(CreateAgentRequest(first, "Agent", email, phone, "Passw0rd!", 2.5)).getOrThrow().referralCode
        // single fails unless exactly one agent has this email.
        code to agentOf(email).single().id
    }

    @Test
    fun agentsListFiltersSearchesAndOpensAnAgent() {
        asAdmin()
        showAgentScreens()
        // Lowercase agt001 finds AGT001, so the search ignores case.
        type("Search agents", "agt001")
        waitFor("AGT001 · Active")
        // The Pending Verification filter hides the active agent, and All brings it back.
        click("Pending Verification")
        waitFor("AGT001 · Active", present = false)
        click("All")
        waitFor("AGT001 · Active")
        compose.onNode(hasText("Commissions earned", substring = true)).assertExists()
        // Add Agent and Commissions only fire callbacks, which are checked through went.
        compose.onNodeWithContentDescription("Add Agent").performClick()
        assertEquals("create", went)
        compose.onNodeWithContentDescription("Commissions").performClick()
        assertEquals("commissions", went)
        click("AGT001 · Active")
        waitFor("Otieno Referrals")
        waitFor("Status: Active")
    }

    @Test
    fun agentDetailVerifiesSuspendsWithReasonChangesRateAndDeactivates() {
        // The email and phone are unique to this test, so the new agent is the only match for
        // agentOf.
        val (code, id) = newAgent("Baraka", "baraka.agent@wt12.example.com", "0799120001")
        showAgentScreens()
        type("Search agents", code)
        waitFor("$code · Pending Verification")
        click("$code · Pending Verification")
        waitFor("Status: Pending Verification")

        // The icon opens a confirmation, and the dialog's Verify button carries it out.
        compose.onNodeWithContentDescription("Verify Agent").performClick()
        tap("Verify")
        waitFor("Status: Active")

        actions()
        tap("Suspend Agent")
        compose.onNodeWithText("Reason for suspension").performTextInput("Fake referrals")
        tap("Suspend")
        waitFor("Status: Suspended")
        // The reason typed in the dialog reaches the backend, which logs it.
        assertTrue(TestBackend.log.any { "suspension reason: Fake referrals" in it })

        actions()
        tap("Change Commission Rate")
        // The server refuses 150, so the test only waits for the indeterminate progress indicator
        // to disappear.
        compose.onNodeWithText("Commission rate (%)").performTextReplacement("150")
        tap("Update Rate") // refused by the server: the action ends and its progress indicator goes
        compose.waitUntil(15_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

        actions()
        tap("Change Commission Rate")
        compose.onNodeWithText("Commission rate (%)").performTextReplacement("3.5")
        tap("Update Rate")
        waitFor("3.5%")

        actions()
        tap("Deactivate Agent")
        waitFor("Status: Inactive")
        // The list shows Inactive after going back, and the repository confirms the stored status
        // and the 3.5 rate.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("$code · Inactive")
        val profile = runBlocking { referrals.getAgentProfileById(id).getOrThrow() }
        assertEquals(AgentStatus.INACTIVE, profile.status)
        assertEquals(3.5, profile.commissionRate, 0.0)
    }

    @Test
    fun suspendedAgentsReferralCodeIsRefusedAtRegistrationUntilReactivated() {
        val (code, id) = newAgent("Pendo", "pendo.agent@wt12.example.com", "0799120002")
        // The agent is made active and then suspended before the registration screen is shown.
        runBlocking { referrals.verifyAgent(id).getOrThrow(); referrals.suspendAgent(id, "Under review").getOrThrow() }
        show { RegisterScreen(onNavigateToLogin = {}, onNavigateToEmailVerification = { went = "verify" }) }
        type("Referral Code (optional)", code)
        click("Validate")
        waitFor("Invalid referral code")

        // After reactivation the same code validates once Validate is clicked again.
        runBlocking { referrals.reactivateAgent(id).getOrThrow() }
        click("Validate")
        waitFor("Referred by")
    }

    @Test
    fun createAgentMakesAPendingAgentAndPromoteMakesAFoundUserAnActiveAgent() {
        // Registering signs Neema in, so the admin login must follow before the screen is shown.
        runBlocking { auth.register("Neema", "Achieng", "neema.user@wt12.example.com", "0799120003", "Passw0rd!").getOrThrow() }
        asAdmin()
        show { AdminCreateAgentScreen(upPress = { went = "back" }, onNavigateToLogin = { went = "login" }) }
        type("First Name", "Juma")
        type("Last Name", "Otieno")
        type("Email", "juma.agent@wt12.example.com")
        type("Phone Number", "0799120004")
        type("Password", "Passw0rd!")
        type("Business Name (optional)", "Juma Shop")
        click("Create Agent")
        waitFor("Agent created successfully! Referral code: AGT")
        val created = agentOf("juma.agent@wt12.example.com").single()
        // Created agents start pending verification, while promoted users become active at once.
        assertEquals(AgentStatus.PENDING_VERIFICATION, created.status)

        click("Promote User")
        type("Search users by name, email or phone", "neema.user")
        waitFor("Neema Achieng")
        compose.onNode(hasText("Neema Achieng") and hasClickAction()).performClick()
        click("Promote to Agent")
        waitFor("User promoted to agent! Referral code: AGT")
        assertEquals(AgentStatus.ACTIVE, agentOf("neema.user@wt12.example.com").single().status)
    }

    @Test
    fun promotingAUserWhoIsAlreadyAnAgentIsRefused() {
        // Registration leaves Imani signed in, and asAdmin then switches to the admin.
        val user = runBlocking { auth.register("Imani", "Wekesa", "imani.user@wt12.example.com", "0799120005", "Passw0rd!").getOrThrow().user }
        asAdmin()
        show { AdminCreateAgentScreen(upPress = { went = "back" }, onNavigateToLogin = { went = "login" }) }
        click("Promote User")
        type("Search users by name, email or phone", "0700000002")
        waitFor("No users found")

        // Replacing the text clears the earlier query instead of appending to it.
        compose.onNodeWithText("Search users by name, email or phone").performTextReplacement("imani.user")
        waitFor("Imani Wekesa")
        compose.onNode(hasText("Imani Wekesa") and hasClickAction()).performClick()
        // Another admin promotes the same user first.
        runBlocking { referrals.promoteUserToAgent(user.id, PromoteToAgentRequest()).getOrThrow() }
        // The screen still holds the earlier selection. The server refuses the promotion, and the
        // user keeps a single agent record.
        click("Promote to Agent")
        waitFor("already an agent")
        assertEquals(1, agentOf("imani.user@wt12.example.com").size)
    }

    companion object {
        /**
         * Starts the shared backend before any test in the class runs.
         */
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
