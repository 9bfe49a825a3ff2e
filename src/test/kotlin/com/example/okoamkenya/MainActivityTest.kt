/*
 * Drives the app through MainActivity. It signs in with the seeded borrower, waits for the
 * dashboard greeting, opens the loan products by whichever link the dashboard shows, returns with
 * a back press and reaches the profile through the bottom bar. Each step waits on visible text
 * because screens load asynchronously from the backend replacement, which is started once for the
 * class.
 */
package com.example.okoamkenya

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity runs MainApp against the backend replacement, from the splash to the screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    /**
     * Polls the semantics tree for up to 15 seconds and fails the test on timeout.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun logsInReachesTheDashboardThenOpensProductsByLinkAndProfileByTheBottomBar() {
        waitFor("Sign In")
        compose.onNodeWithText("Email or Phone").performTextInput("borrower@example.com")
        compose.onNodeWithText("Password").performTextInput("Borrower123!")
        compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
        waitFor("Hello, ")

        // The dashboard may show either label, so the matcher accepts both.
        val productsLink = hasClickAction() and (hasText("Apply for a Loan") or hasText("Browse Loan Products"))
        waitFor(productsLink)
        compose.onNode(productsLink).performClick()
        waitFor("Salary Advance")
        // The back press goes through the activity's dispatcher on the UI thread, as a system back
        // would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Hello, ")

        compose.onNodeWithContentDescription("PROFILE").performClick()
        waitFor("Logout")
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
