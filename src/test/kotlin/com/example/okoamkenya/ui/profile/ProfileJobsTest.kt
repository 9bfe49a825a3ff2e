/*
 * Runs the profile, edit-profile, change-password and information screens with their real
 * ViewModels against the locally started backend. Each test logs in through the app's auth
 * repository, renders one screen with navigation callbacks that only record a route name in
 * `went`, and then asserts either that route or the server's state. Waits for asynchronous results
 * go through waitFor for text and waitForRoute for navigation. Tests that change shared server
 * data, such as a password, restore it before they finish.
 */
package com.example.okoamkenya.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile-side account jobs through their screens, real ViewModels and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The tests log in through this repository before showing a screen and rely on the screens
     * reading the same session.
     */
    private val auth = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container.authRepository
    /**
     * Holds the route named by the last navigation callback; it stays "" while no callback has
     * fired, which one test asserts.
     */
    private var went = ""

    /**
     * The returned session carries the access token that the logout test later replays against the
     * server.
     */
    private fun logIn(email: String, password: String) = runBlocking { auth.login(email, password).getOrThrow() }

    /**
     * Unlike a substring search, this needs a node whose text equals the argument exactly.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Idles the main looper too, where the ViewModels' results arrive. */
    private fun waitForRoute(route: String) = compose.waitUntil(10_000) { compose.waitForIdle(); went == route }

    private fun show(content: @Composable () -> Unit) = compose.setContent { OkoaMkenyaTheme { content() } }

    /**
     * onNavigateToCreateAgent is a no-op, so that entry cannot change `went` and is not asserted
     * here.
     */
    private fun showProfile() = show {
        ProfileScreen(
            onNavigateToEditProfile = { went = "edit" }, onSignOut = { went = "login" },
            onNavigateToManageProducts = { went = "products" }, onNavigateToAgentDashboard = { went = "agentDashboard" },
            onNavigateToReferral = { went = "referrals" }, onNavigateToAgentCommission = { went = "agentCommission" },
            onNavigateToAgents = { went = "agents" }, onNavigateToAdminCommission = { went = "adminCommissions" },
            onNavigateToAgentReviewApplications = { went = "agentReviews" }, onNavigateToCreateAgent = {},
            onNavigateToAdminApplications = { went = "applications" }, onNavigateToNotifications = { went = "notifications" },
            onNavigateToChangePassword = { went = "changePassword" }, onNavigateToSecurity = { went = "security" },
            onNavigateToAbout = { went = "about" }, onNavigateToHelp = { went = "help" }
        )
    }

    @Test
    fun adminProfileShowsAdminToolsThatReachTheirRoutes() {
        logIn("admin@example.com", "Admin123!")
        showProfile()
        waitFor("Admin Tools")
        // An admin sees the admin section but must not also get the agent section.
        assertTrue(compose.onAllNodes(hasText("Agent Tools")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Agent Management").performScrollTo().performClick()
        // The click callbacks run synchronously, so `went` can be checked without waiting.
        assertEquals("agents", went)
        compose.onNodeWithText("Commissions").performScrollTo().performClick()
        assertEquals("adminCommissions", went)
    }

    @Test
    fun agentProfileMenuReachesCommissionTracking() {
        logIn("agent@example.com", "Agent123!")
        showProfile()
        waitFor("Agent Tools")
        compose.onNodeWithText("Commission Tracking").performScrollTo().performClick()
        assertEquals("agentCommission", went)
    }

    @Test
    fun logoutClearsTheSessionTellsTheServerAndGoesToLogin() {
        // The access token is kept so the test can try it again after logout.
        val token = logIn("borrower@example.com", "Borrower123!").accessToken
        showProfile()
        waitFor("Logout")
        compose.onNodeWithText("Logout").performScrollTo().performClick()
        // Logout asks for confirmation first; only "Yes, log out" proceeds.
        compose.onNodeWithText("Yes, log out").performClick()
        waitForRoute("login")
        // Checks that the local session is gone; the raw request below checks the server side.
        assertFalse(auth.isAuthenticated())
        // The request bypasses the app entirely. The path is appended directly, so the base URL
        // property must end with "/".
        val profile = Request.Builder().url(System.getProperty("okoa.baseUrl") + "auth/profile")
            .header("Authorization", "Bearer $token").build()
        // A 401 shows that the server no longer accepts the old access token, so logout reached
        // the server and did not only clear local state. `use` closes the response.
        assertEquals(401, OkHttpClient().newCall(profile).execute().use { it.code })
    }

    @Test
    fun profileWithoutSessionLeadsToLogin() {
        // No logIn here, so the screen is expected to find no session and call onSignOut.
        showProfile()
        waitForRoute("login")
    }

    @Test
    fun editProfileSavesToTheServer() {
        logIn("borrower@example.com", "Borrower123!")
        show { EditProfileScreen(onBackClick = { went = "back" }, onNavigateToLogin = { went = "login" }) }
        waitFor("Save Changes")
        // Replacement overwrites the city already loaded from the profile instead of appending to
        // it.
        compose.onNodeWithText("City").performScrollTo().performTextReplacement("Kisumu")
        compose.onNodeWithText("Save Changes").performScrollTo().performClick()
        // The back callback fires only after a successful save, which the wait relies on.
        waitForRoute("back")
        // Reads the profile back from the server to confirm that the change was stored there.
        assertEquals("Kisumu", runBlocking { auth.getProfile().getOrThrow().city })
    }

    @Test
    fun changePasswordShowsWrongCurrentPasswordAndKeepsSession() {
        logIn("borrower@example.com", "Borrower123!")
        show { ChangePasswordScreen(upPress = { went = "back" }, onNavigateToLogin = { went = "login" }) }
        compose.onNodeWithText("Current Password").performTextInput("Wrong123!")
        compose.onNodeWithText("New Password").performTextInput("Changed123!")
        compose.onNodeWithText("Confirm New Password").performTextInput("Changed123!")
        compose.onNodeWithText("Update Password").performClick()
        waitFor("Current password is incorrect")
        // An empty `went` means the wrong password caused no navigation at all.
        assertEquals("", went)
        assertTrue(auth.isAuthenticated())
    }

    @Test
    fun changePasswordChecksConfirmationThenChangesIt() {
        logIn("agent@example.com", "Agent123!")
        show { ChangePasswordScreen(upPress = { went = "back" }, onNavigateToLogin = { went = "login" }) }
        compose.onNodeWithText("Current Password").performTextInput("Agent123!")
        compose.onNodeWithText("New Password").performTextInput("Changed123!")
        // The confirmation differs by one character from the new password, so the first attempt
        // must be refused.
        compose.onNodeWithText("Confirm New Password").performTextInput("Changed124!")
        compose.onNodeWithText("Update Password").performClick()
        waitFor("Passwords do not match")

        compose.onNodeWithText("Confirm New Password").performTextReplacement("Changed123!")
        compose.onNodeWithText("Update Password").performClick()
        waitForRoute("back")
        // A fresh login with the new password proves that the change took effect on the server.
        assertTrue(runBlocking { auth.login("agent@example.com", "Changed123!").isSuccess })
        // Changes the password back because the backend lives for the whole class and the agent
        // test above logs in with the original password.
        runBlocking { auth.changePassword("Changed123!", "Agent123!").getOrThrow() }
    }

    @Test
    fun securityHelpAndAboutShowTheirContent() {
        // setContent can run only once per test, so a state value chooses which of the three
        // screens is composed.
        val screen = mutableStateOf("security")
        show {
            when (screen.value) {
                "security" -> SecurityScreen(upPress = {}, onChangePasswordClick = { went = "changePassword" })
                "help" -> HelpSupportScreen(upPress = {})
                else -> AboutScreen(upPress = {})
            }
        }
        compose.onNodeWithText("Change Password").performClick()
        assertEquals("changePassword", went)
        // Changing the state recomposes the content with the next screen, and waitFor covers the
        // recomposition.
        screen.value = "help"
        waitFor("How do I apply for a loan?")
        screen.value = "about"
        waitFor("OkoaMkenya")
        waitFor("Version 1.0")
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
