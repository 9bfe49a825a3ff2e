/*
 * Runs the sign-in, registration, email verification and password-reset screens against the real
 * container and the in-process TestBackend. One state holder swaps screens in place, so a test can
 * walk several screens in order the way navigation would. Callbacks record the route in went and
 * any value they pass in arg. Emailed codes are read back from TestBackend. Token expiry is forced
 * by writing the encrypted preferences directly.
 */
package com.example.okoamkenya.ui.auth

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.ui.auth.completeprofile.CompleteProfileScreen
import com.example.okoamkenya.ui.auth.forgotpassword.ForgotPasswordScreen
import com.example.okoamkenya.ui.auth.forgotpassword.ResetPasswordScreen
import com.example.okoamkenya.ui.auth.forgotpassword.VerifyResetCodeScreen
import com.example.okoamkenya.ui.auth.login.LoginScreen
import com.example.okoamkenya.ui.auth.registration.RegisterScreen
import com.example.okoamkenya.ui.auth.splash.SplashScreen
import com.example.okoamkenya.ui.auth.verification.EmailVerificationScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs through their screens, real ViewModels and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    @get:Rule val compose = createComposeRule()
    private val auth = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container.authRepository
    private var went = ""
    /**
     * The last value a callback passed, such as the email handed to verification; empty until one
     * arrives.
     */
    private var arg = ""

    /**
     * Holds the screen now shown. The content set once reads it, so assigning a new lambda
     * recomposes into the new screen.
     */
    private val screen = mutableStateOf<(@Composable () -> Unit)?>(null)

    /** Shows [content] in place of the previous screen, as navigation would. */
    private fun show(content: @Composable () -> Unit) {
        // The rule allows setContent only once per test, so it runs on the first show; later calls
        // only replace the lambda.
        if (screen.value == null) compose.setContent { OkoaMkenyaTheme { screen.value?.invoke() } }
        screen.value = content
        compose.waitForIdle()
    }

    /** Idles the main looper too, where the ViewModels' results arrive. */
    private fun waitForRoute(route: String) = compose.waitUntil(10_000) {
        compose.waitForIdle(); compose.mainClock.advanceTimeBy(200); went == route
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun enterCode(code: String) {
        // First waits for a text field to exist, because the verification screens may compose it
        // late. Replacement then overwrites a wrong code instead of appending to it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
    }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Requires a click action as well, so a button is chosen over a title or label with the same
     * words.
     */
    private fun click(label: String) =
        compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    private fun showLogin() = show {
        LoginScreen(
            navigateToRegister = { went = "register" }, navigateToDashboard = { went = "dashboard" },
            navigateToEmailVerification = { went = "verify"; arg = it }, navigateToForgotPassword = { went = "forgot" },
            navigateToCompleteProfile = { went = "complete" }
        )
    }

    /** Moves the stored access token past TokenManager's local expiry. */
    private fun expireAccessToken() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Builds the master key with the AES256_GCM scheme and opens the preferences file by name
        // with matching key and value schemes. commit writes synchronously, so the zero expiry is
        // in place before the next read.
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(context, "okoa_mkenya_secure_prefs", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).edit().putLong("token_expiry", 0L).commit()
    }

    @Test
    fun splashGoesToLoginWithoutSessionOrWhenTheRefreshIsRefused() {
        // No login has happened yet, so the splash has no session and must go to login.
        show { SplashScreen(onNavigateToLogin = { went = "login" }, onNavigateToDashboard = { went = "dashboard" }) }
        waitForRoute("login")
        runBlocking { auth.login("borrower@example.com", "Borrower123!").getOrThrow() }
        // Only the refresh tokens are revoked. Once the access token is also expired locally,
        // isAuthenticated is expected to report false.
        TestBackend.store.revokeUserTokens("u-borrower", refreshOnly = true)
        expireAccessToken()
        assertFalse(auth.isAuthenticated())
    }

    @Test
    fun splashGoesToDashboardWithStoredSessionRenewedOnceExpired() {
        runBlocking { auth.login("borrower@example.com", "Borrower123!").getOrThrow() }
        val tokens = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container.tokenManager
        val expired = tokens.getStoredAccessToken()
        expireAccessToken()
        show { SplashScreen(onNavigateToLogin = { went = "login" }, onNavigateToDashboard = { went = "dashboard" }) }
        waitForRoute("dashboard")
        // A different access token shows that the splash renewed the expired one instead of
        // keeping it.
        assertNotEquals(expired, tokens.getAccessToken())
    }

    @Test
    fun logInWithPhoneGoesToDashboard() {
        showLogin()
        // A local phone number is accepted in the field that also takes an email.
        type("Email or Phone", "0700000003")
        type("Password", "Borrower123!")
        click("Sign In")
        waitForRoute("dashboard")
        assertTrue(auth.isAuthenticated())
    }

    @Test
    fun wrongPasswordShowsInvalidCredentials() {
        showLogin()
        type("Email or Phone", "borrower@example.com")
        type("Password", "Wrong123!")
        click("Sign In")
        waitFor("Invalid credentials")
        // went staying empty shows that no navigation callback fired on the failed login.
        assertEquals("", went)
    }

    @Test
    fun googleSignInOfNewAccountLeadsToCompleteProfile() {
        showLogin()
        click("Continue with Google")
        compose.onNodeWithText("Google Email").performTextInput("gina@example.com")
        compose.onNodeWithText("Full Name").performTextInput("Gina Akinyi")
        compose.onNodeWithText("Continue").performClick()
        waitForRoute("complete")

        // Cleared so that waitForRoute cannot pass on the earlier "complete".
        went = ""
        show { CompleteProfileScreen(onNavigateToDashboard = { went = "dashboard" }) }
        type("Phone Number", "0712300000")
        type("National ID", "23456789")
        click("Continue")
        waitForRoute("dashboard")
        // The local 0712300000 is stored as +254712300000: the leading 0 gives way to the country
        // code 254.
        assertEquals("+254712300000", auth.getCurrentUser()?.phoneNumber)
    }

    @Test
    fun registerWithReferralCodeGoesToEmailVerification() {
        show { RegisterScreen(onNavigateToLogin = { went = "login" }, onNavigateToEmailVerification = { went = "verify"; arg = it }) }
        type("First Name", "Otieno")
        type("Last Name", "Ouma")
        // arg is asserted below without this trailing space, so the email is trimmed before it is
        // handed on.
        type("Email", "otieno@example.com ") // with the space a keyboard's suggestion leaves
        type("Phone Number", "0722000111")
        type("Password", "Passw0rd!")
        type("Confirm Password", "Passw0rd!")
        // A lowercase code is accepted; "Referred by" appears only after Validate succeeds.
        type("Referral Code (optional)", "agt001")
        click("Validate")
        waitFor("Referred by")
        click("Create Account")
        waitForRoute("verify")
        assertEquals("otieno@example.com", arg)
    }

    @Test
    fun registerRefusesUnknownReferralCodeAndMissingName() {
        show { RegisterScreen(onNavigateToLogin = { went = "login" }, onNavigateToEmailVerification = { went = "verify" }) }
        type("Referral Code (optional)", "NOPE99")
        click("Validate")
        waitFor("Invalid referral code")
        // Creation is still refused, here for the empty first name, and went stays empty.
        click("Create Account")
        waitFor("First name is required")
        assertEquals("", went)
    }

    @Test
    fun verifyEmailRefusesWrongCodeThenAcceptsTheSentOne() {
        runBlocking { auth.register("Amina", "Hassan", "amina@example.com", "0733000222", "Passw0rd!").getOrThrow() }
        show { EmailVerificationScreen(email = "amina@example.com", onVerificationComplete = { went = "dashboard" }, onSkip = { went = "skip" }) }
        // The screen sends the code by itself after composing, so the test waits until the backend
        // has logged one for this address before reading it.
        compose.waitUntil(10_000) { TestBackend.log.any { "amina@example.com" in it && "code" in it } }
        val code = TestBackend.lastCode("amina@example.com")
        // Chooses a six-digit code that surely differs from the sent one: 000000, or 111111 when
        // 000000 is the code that was sent.
        val wrong = if (code == "000000") "111111" else "000000"
        enterCode(wrong)
        waitFor("Invalid OTP")

        enterCode(code)
        waitForRoute("dashboard")
        assertTrue(runBlocking { auth.getProfile().getOrThrow().emailVerified })
    }

    @Test
    fun forgotPasswordSendsCodeVerifiesItAndSetsNewPassword() {
        show { ForgotPasswordScreen(onNavigateBack = { went = "back" }, onNavigateToVerifyReset = { went = "verifyReset"; arg = it }) }
        type("Email Address", "reset.me@example.com")
        click("Send Reset Code")
        waitFor("Email Not Found")

        // Registering signs the new user in; logout clears that session so the reset runs signed
        // out.
        runBlocking { auth.register("Reset", "Me", "reset.me@example.com", "0744000333", "OldPassw0rd!").getOrThrow(); auth.logout() }
        // Dismisses the not-found dialog before sending again.
        compose.onNodeWithText("OK").performClick()
        click("Send Reset Code")
        waitForRoute("verifyReset")

        var code = ""
        // The callback's second argument is the accepted code, which ResetPasswordScreen then
        // needs.
        show { VerifyResetCodeScreen(email = arg, onNavigateBack = { went = "back" }, onNavigateToResetPassword = { _, c -> went = "reset"; code = c }) }
        val sent = TestBackend.lastCode("reset.me@example.com")
        enterCode(if (sent == "000000") "111111" else "000000")
        waitFor("Invalid Code")
        enterCode(sent)
        waitForRoute("reset")

        show { ResetPasswordScreen(email = "reset.me@example.com", code = code, onNavigateToLogin = { went = "login" }) }
        type("New Password", "NewPassw0rd!")
        type("Confirm New Password", "NewPassw0rd!")
        click("Reset Password")
        waitForRoute("login")
        // A successful login with the new password shows the reset was stored.
        assertTrue(runBlocking { auth.login("reset.me@example.com", "NewPassw0rd!").isSuccess })
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
