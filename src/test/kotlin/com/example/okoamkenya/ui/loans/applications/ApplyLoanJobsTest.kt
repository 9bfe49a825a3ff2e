/*
 * Walks ApplyLoanScreen through its five-step form on the real apply route, opened by AppState's
 * navigateToApplyLoan or navigateToReapplyLoan from a placeholder start entry. The top-level
 * helpers are shared with the other tests of this package. newBorrower makes a signed-in borrower
 * whose profile the form can prefill, applyDirectly sends an application without the UI, waitFor
 * and click find nodes by text, and idleFor advances the main looper for delayed work. Each test
 * prepares data through the app container, fills the steps in order, then reads the applications,
 * the saved guarantors or the backend store to check what reached the server.
 */
package com.example.okoamkenya.ui.loans.applications

import android.Manifest
import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.AppState
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.data.AppContainer
import com.example.okoamkenya.data.UserDocumentType
import com.example.okoamkenya.model.loans.EmploymentStatus
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.model.users.guarantors.CreateGuarantorRequest
import com.example.okoamkenya.rememberAppState
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import unnamed.LoanApplication

/** A verified borrower with a complete profile and both sides of the National ID uploaded, signed in. */
internal fun newBorrower(c: AppContainer, name: String, phone: String, nationalId: String) = runBlocking {
    val email = "$name@example.com"
    c.authRepository.register("Test", name, email, phone, "Passw0rd!").getOrThrow()
    // The code is read back through TestBackend.lastCode, so sendEmailOtp must run before
    // verifyEmailOtp.
    c.verificationRepository.sendEmailOtp(email).getOrThrow()
    c.verificationRepository.verifyEmailOtp(email, TestBackend.lastCode(email)).getOrThrow()
    // These profile fields are what the apply form's employment step is expected to prefill.
    c.authRepository.updateProfile(
        nationalId = nationalId, dateOfBirth = "1992-04-01", address = "7 Tom Mboya Street", county = "Nairobi",
        employmentStatus = "EMPLOYED", employer = "Acme Ltd", monthlyIncome = 40000.0
    ).getOrThrow()
    val photo = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "id.jpg")
    // A few fixed bytes are enough here, and the same file is uploaded for both sides of the ID.
    photo.writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70))
    listOf(UserDocumentType.NATIONAL_ID_FRONT, UserDocumentType.NATIONAL_ID_BACK)
        .forEach { c.userDocumentStore.upload(Uri.fromFile(photo), it).getOrThrow() }
}

/** An application for product 1 sent through the app's own repository call. */
internal fun applyDirectly(c: AppContainer, purpose: String, frequency: RepaymentFrequency = RepaymentFrequency.MONTHLY): LoanApplication = runBlocking {
    // Applies for product 1 with an amount of 5000 and with both consent and terms set to true,
    // passing the caller's frequency through. getOrThrow stops the calling test if the server
    // refuses.
    c.loanRepository.applyForLoan(
        1, 5000.0, 2, purpose, null, null, null, null, null, EmploymentStatus.EMPLOYED, "Acme Ltd", 40000.0,
        null, null, null, null, null, true, true, null, frequency, 2, 60, null, null, null, null, false, null
    ).getOrThrow()
}

/**
 * Matches any node in the tree whose text contains the fragment, and throws if none appears within
 * ten seconds.
 */
internal fun ComposeContentTestRule.waitFor(text: String) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Scrolls the node with exactly this text into view before clicking, because later fields start
 * off screen. onNodeWithText fails if more than one node has the text.
 */
internal fun ComposeContentTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Lets the main looper's clock run, for delayed work such as the calculation's debounce. */
internal fun idleFor(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

/** Apply in steps and re-apply, through ApplyLoanScreen on the apply route as AppState opens it. */
@RunWith(RobolectricTestRunner::class)
class ApplyLoanJobsTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>()
    private val c = app.container
    // Route-like string written by whichever screen callback fired last.
    private var went = ""
    // This field and start are set during composition, so they may only be read after openApply's
    // setContent has run.
    private lateinit var appState: AppState
    private lateinit var start: NavBackStackEntry

    /** Shows the apply route of AppMain.kt; [open] then navigates to it from the start entry. */
    private fun openApply(open: AppState.(NavBackStackEntry) -> Unit) {
        compose.setContent {
            OkoaMkenyaTheme {
                appState = rememberAppState()
                NavHost(appState.navController, startDestination = "start") {
                    composable("start") { start = it }
                    // loanId is a required int, while the other four arguments are nullable
                    // strings that default to null, so the AppState helpers can leave any of them
                    // out.
                    composable(
                        "loans/apply/{loanId}?loanAmount={loanAmount}&loanDuration={loanDuration}&applicationId={applicationId}" +
                            "&repayment_frequency_key={repayment_frequency_key}",
                        arguments = listOf(navArgument("loanId") { type = NavType.IntType }) +
                            listOf("loanAmount", "loanDuration", "applicationId", "repayment_frequency_key")
                                .map { navArgument(it) { type = NavType.StringType; nullable = true; defaultValue = null } }
                    ) {
                        ApplyLoanScreen(
                            upPress = { went = "back" }, onNavigateToLogin = { went = "login" },
                            onNavigateToMyApplications = { went = "myApplications" }, onNavigateToDashboard = { went = "dashboard" },
                            onNavigateToCameraScreen = { went = "camera/$it" }
                        )
                    }
                }
            }
        }
        // open runs with AppState as its receiver once composition has set start.
        compose.runOnIdle { appState.open(start) }
    }

    // Polls went while forcing idle, so callbacks raised by pending work are seen.
    private fun waitForRoute(route: String) = compose.waitUntil(10_000) { compose.waitForIdle(); went == route }

    // Replaces the whole field text, so a prefilled value is overwritten rather than appended to.
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performScrollTo().performTextReplacement(text)

    // Fills the guarantor fields, presses Next, then answers the prompt that follows with Save or
    // Not now. Only save = true puts the guarantor in the saved list.
    private fun enterGuarantor(nationalId: String, save: Boolean = false) {
        type("Guarantor Full Name", "Peter Mwangi")
        type("Guarantor Phone", "0711222333")
        type("Guarantor National ID", nationalId)
        type("Guarantor Address", "3 River Road")
        compose.click("Next")
        compose.onNodeWithText(if (save) "Save" else "Not now").performClick()
    }

    // Both boxes are ticked before every submit in these tests.
    private fun acceptTerms() {
        compose.click("I consent to a credit check")
        compose.click("I accept the terms and conditions")
    }

    @Test
    fun applyInStepsSendsEveryStepToTheServer() {
        // Granted up front so the camera and location steps do not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        newBorrower(c, "stepper", "0755000401", "30000401")
        // 84 days at a weekly frequency is 84 / 7 = 12 weeks, which the duration field is expected
        // to show. 8000 fills the amount.
        openApply { navigateToApplyLoan(1, 8000.0, 84, RepaymentFrequency.WEEKLY, it) }
        compose.waitFor("Salary Advance")
        compose.onNodeWithText("Loan Amount (KES)").assert(hasText("8000"))
        compose.onNodeWithText("Duration (weeks)").assert(hasText("12"))
        // The calculation waits on a debounce on the main looper, so that clock is moved on before
        // waiting for the × 12 text.
        idleFor(400)
        compose.waitFor("× 12")
        type("Purpose of the loan", "School fees")
        // The referral field only appears after this toggle. Apply then looks the code up, and the
        // screen shows who referred the borrower.
        compose.click("I have a referral code")
        compose.onNodeWithText("Referral Code").performTextInput("AGT001")
        compose.click("Apply")
        compose.waitFor("Referred by")
        compose.click("Next")

        // The employment step is expected to start from the profile saved by newBorrower.
        compose.waitFor("Filled in from your profile")
        compose.onNodeWithText("Employer").assert(hasText("Acme Ltd"))
        type("Next of Kin Name", "Jane Kin")
        compose.click("Next")
        // The guarantor is saved so the saved list can be checked at the end.
        enterGuarantor("22334455", save = true)

        // Only the route is checked, because the camera screen is not shown here. Next continues
        // with the IDs that newBorrower uploaded.
        compose.click("Retake National ID (Front)")
        waitForRoute("camera/NATIONAL_ID_FRONT")
        compose.click("Next")

        compose.click("Share My Location")
        // The location lookup is expected to fail, and the application is still sent without
        // coordinates, as the null latitude check confirms.
        compose.waitFor("Could not get your location")
        acceptTerms()
        compose.click("Submit Application")
        compose.waitFor("Application submitted")
        compose.onNodeWithText("View My Applications").performClick()
        waitForRoute("myApplications")

        // single also asserts that the borrower has exactly one application.
        val sent = runBlocking { c.loanRepository.getMyApplications().getOrThrow() }.single()
        assertEquals(8000.0, sent.requestedAmount, 0.0)
        // The 12 weeks are expected to come back as 3 in durationMonths.
        assertEquals(3, sent.durationMonths)
        assertEquals(RepaymentFrequency.WEEKLY, sent.repaymentFrequency)
        assertEquals("School fees", sent.purpose)
        assertEquals("Acme Ltd", sent.employer)
        assertEquals("Jane Kin", sent.nextOfKinName)
        assertEquals("22334455", sent.guarantor?.nationalId)
        // The referral code entered at step 1 must reach the server as this agent id.
        assertEquals("u-agent", sent.agentId)
        assertNull(sent.latitude)
        assertEquals("22334455", runBlocking { c.guarantorRepository.getSavedGuarantors().getOrThrow() }.single().nationalId)
    }

    @Test
    fun reapplyPrefillsTheReturnedApplicationAndUpdatesIt() {
        newBorrower(c, "reapplier", "0755000402", "30000402")
        // The application is cancelled so it can be reapplied for, and it is weekly so the
        // duration field is read in weeks.
        val first = applyDirectly(c, "Rent", RepaymentFrequency.WEEKLY)
        runBlocking { c.loanRepository.cancelApplication(first.id).getOrThrow() }
        openApply { navigateToReapplyLoan(1, first.id, it) }
        compose.waitFor("Salary Advance")
        // The purpose is prefilled from the returned application.
        compose.onNodeWithText("Purpose of the loan").assert(hasText("Rent"))
        compose.onNodeWithText("Duration (weeks)").assert(hasText("8"))
        type("Loan Amount (KES)", "6000")
        compose.click("Next")
        compose.waitFor("Filled in from your application")
        // Steps 2 to 4 pass on their prefilled values.
        repeat(3) { compose.click("Next") }
        acceptTerms()
        // The text alone can match more than one node, so the clickable one is picked.
        compose.onNode(hasText("Update Application") and hasClickAction()).performScrollTo().performClick()
        compose.waitFor("Application updated")

        val mine = runBlocking { c.loanRepository.getMyApplications().getOrThrow() }.single()
        // The same id means the existing application was updated rather than a new one added, and
        // single confirms there is no second one.
        assertEquals(first.id, mine.id)
        assertEquals("SUBMITTED", mine.status.name)
        assertEquals(6000.0, mine.requestedAmount, 0.0)
        // Eight weeks is 8 × 7 = 56 days, which is what the backend is expected to store.
        assertEquals(56, TestBackend.store.apps.getValue(first.id).totalDays)
    }

    @Test
    fun serverRefusalIsShownAndLeadsBackToItsStep() {
        newBorrower(c, "ownguarantor", "0755000403", "30000403")
        // A guarantor is saved in advance, so step 3 opens showing it.
        runBlocking { c.guarantorRepository.saveGuarantor(CreateGuarantorRequest("Mary Atieno", "0711000999", "22110099")).getOrThrow() }
        // Product 2, with no prefilled amount, duration or frequency.
        openApply { navigateToApplyLoan(2, null, null, null, it) }
        compose.waitFor("Biashara Boost")
        type("Purpose of the loan", "Stock")
        compose.click("Next")
        compose.click("Next")
        compose.waitFor("Mary Atieno")
        compose.click("Next")
        // Moving on with only the saved guarantor shown is expected to fail the name check. This
        // leads to entering a guarantor by hand.
        compose.waitFor("Please enter the guarantor's name")
        compose.click("Enter another guarantor")
        // Uses the borrower's own national ID, given to newBorrower above, so the server is
        // expected to refuse the application.
        enterGuarantor("30000403")
        compose.click("Next")
        acceptTerms()
        compose.click("Submit Application")
        compose.waitFor("You cannot be your own guarantor")
        // Go to Guarantor returns to step 3, and the later check confirms that nothing was stored.
        compose.onNodeWithText("Go to Guarantor").performClick()
        compose.waitFor("Step 3 of 5: Guarantor")
        assertTrue(runBlocking { c.loanRepository.getMyApplications().getOrThrow() }.isEmpty())
    }

    @Test
    fun emptyOrOutOfRangeFieldsStopTheirStep() {
        // A seeded account is enough because this test never submits.
        runBlocking { c.authRepository.login("borrower@example.com", "Borrower123!").getOrThrow() }
        openApply { navigateToApplyLoan(1, null, null, null, it) }
        compose.waitFor("Salary Advance")
        // Next with an empty purpose must keep the form on step 1 and show its error.
        compose.click("Next")
        compose.waitFor("Please state the purpose of the loan")
        // 100 is below the minimum of 1,000, and the message appears while typing, before Next is
        // pressed.
        type("Loan Amount (KES)", "100")
        compose.waitFor("Minimum is KES 1,000")
        type("Loan Amount (KES)", "2000")
        type("Purpose of the loan", "Rent")
        // Still on step 1 before Next, so the earlier errors did not advance the form.
        compose.onNodeWithText("Step 1 of 5: Loan Details").assertExists()
        compose.click("Next")

        compose.waitFor("Step 2 of 5: Employment")
        // Clearing the prefilled employer makes step 2 stop on its required-field message.
        type("Employer", "")
        compose.click("Next")
        compose.waitFor("Please enter your employer")
        compose.onNodeWithText("Step 2 of 5: Employment").assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
