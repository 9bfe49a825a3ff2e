/*
 * Tests how NotificationScreen lists notifications, opens them and marks them read, both for a
 * borrower holding an offer and for an admin with a pending application. Setup through
 * ConsentSetup and repository calls runs first, and the screen then loads the notifications of
 * whoever is signed in. Each click passes a route-like string to went through the screen's
 * callbacks. The unread count is checked both on screen and through notificationRepository.
 */
package com.example.okoamkenya.ui.notifications

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.ConsentSetup
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import java.time.Duration
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NotificationScreen with its real ViewModel and NotificationRepositoryImpl over the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The app container, used to read the unread count and to send an application without the UI.
     */
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private var went = ""

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each callback writes a distinct string, and onNotificationClick includes the value it
     * receives, so a test can tell which action a notification took.
     */
    private fun showNotifications() = compose.setContent {
        OkoaMkenyaTheme {
            NotificationScreen(
                upPress = {}, onNotificationClick = { went = "consents:$it" },
                onNavigateToMyApplications = { went = "myApplications" },
                onNavigateToAdminApplications = { went = "adminApplications" },
                onNavigateToAgentReviewApplications = { went = "agentReviews" }
            )
        }
    }

    @Test
    fun borrowerOpensEachNotificationAndTheUnreadCountFollows() {
        // The approved offer is expected to give two unread notifications: the consent request and
        // the approval.
        ConsentSetup.approvedOffer()
        showNotifications()
        waitFor("Action Required: Loan Consent")
        waitFor("2 unread")
        compose.onNodeWithText("Action Required: Loan Consent").performClick()
        // The consent notification passes CONSENT_REQUIRED to onNotificationClick.
        assertEquals("consents:CONSENT_REQUIRED", went)
        waitFor("1 unread")
        // Matched as a substring because the title carries more text after this part.
        compose.onNodeWithText("Loan Approved!", substring = true).performClick()
        assertEquals("myApplications", went)
        waitFor("0 unread")
        // The server's count must agree with the screen.
        assertEquals(0, runBlocking { container.notificationRepository.getUnreadCount() })
    }

    @Test
    fun offerWithinADayOfItsDeadlineIsFlaggedExpiringAndAllCanBeMarkedRead() {
        // An hour before the deadline, on a device in Kenya's zone (UTC+3): the UTC expiry is read as UTC.
        ConsentSetup.approvedOffer(issuedAgo = Duration.ofHours(47))
        // The current zone is saved so the finally block can restore it for later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Nairobi"))
        try {
            showNotifications()
            waitFor("Consent Expiring Soon!")
        } finally { TimeZone.setDefault(zone) }
        // Runs after the zone is restored, because only the expiring flag depended on it.
        compose.onNodeWithText("Mark all as read").performClick()
        waitFor("0 unread")
        assertEquals(0, runBlocking { container.notificationRepository.getUnreadCount() })
    }

    @Test
    fun adminSeesTheReviewQueueAndOpensAdminApplications() {
        // A fresh borrower applies so the admin has one application awaiting review.
        ConsentSetup.newBorrower()
        runBlocking {
            // Product 3 for 1000 over 7 days. The named arguments leave every other parameter at
            // its default.
            container.loanRepository.applyForLoan(
                productId = 3, amount = 1000.0, months = 1, purpose = "Stock", employmentStatus = EmploymentStatus.SELF_EMPLOYED,
                consentToCredit = true, termsAccepted = true, userSelectedDurationValue = 1, totalDurationDays = 7
            ).getOrThrow()
        }
        // Switches to the admin after the application is sent, so the screen loads the admin's
        // notifications.
        ConsentSetup.logIn("admin@example.com", "Admin123!")
        showNotifications()
        waitFor("Awaiting Review")
        compose.onNodeWithText("Awaiting Review", substring = true).performClick()
        // The review notification is expected to lead to the admin applications list.
        assertEquals("adminApplications", went)
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
