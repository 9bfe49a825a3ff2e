/*
 * Drives CameraScreen and DocumentUploadScreen under Robolectric against the test backend, with
 * pictures fed through DocumentTestFiles' picker instead of a camera. Each test installs the
 * picker files, then creates a borrower with a known national ID so the drawn card can match the
 * profile or not. The went field records which navigation callback fired. Tests use it to tell an
 * accepted picture (back) from a refusal (nothing).
 */
package com.example.okoamkenya

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.okoamkenya.DocumentTestFiles.WithPicker
import com.example.okoamkenya.DocumentTestFiles.viewModelWith
import com.example.okoamkenya.ui.documents.CameraScreen
import com.example.okoamkenya.ui.documents.DocumentUploadScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The camera screen for an application's ID front, with its ViewModel from the factory. The host
 * has no camera, so the picture is given as a file (a drawn ID card); it goes through the real checks
 * (pixel checks, face detection, OCR, ID matching against the profile) and upload.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraCaptureTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Name of the last navigation callback that fired. It stays empty when none fired, which the
     * refusal test asserts.
     */
    private var went = ""

    @Before fun files() { DocumentTestFiles.install() }

    /**
     * Only the number and name lines vary, so a test can draw one card that matches the profile
     * and one that does not.
     */
    private fun idCard(number: String, name: String) = DocumentTestFiles.card(
        "JAMHURI YA KENYA", "REPUBLIC OF KENYA", "ID NUMBER $number", "FULL NAMES", name, "DATE OF BIRTH 14.03.1990", "SEX FEMALE"
    )

    /**
     * Shows CameraScreen alone, with a view model built from explicit arguments instead of a
     * navigation route, then picks card as the picture.
     */
    private fun capture(applicationId: String, card: ByteArray) {
        compose.setContent {
            OkoaMkenyaTheme { WithPicker {
                CameraScreen(upPress = { went = "back" }, onNavigateToLogin = { went = "login" },
                    viewModel = viewModelWith("documentType" to "NATIONAL_ID_FRONT", "applicationId" to applicationId))
            } }
        }
        choosePicture("id_front.png", card)
    }

    /** On the camera screen: gives [bytes] as the picture the user picks. */
    private fun choosePicture(name: String, bytes: ByteArray) {
        // Waits up to 10 seconds for the button, then queues the file, and only then clicks the
        // button so the picker finds it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Choose picture")).fetchSemanticsNodes().isNotEmpty() }
        DocumentTestFiles.offer(name, "image/png", bytes)
        compose.onNodeWithText("Choose picture").performScrollTo().performClick()
    }

    /** Waits for the checks to refuse the picture with a reason containing [reason]. */
    private fun waitForRefusal(reason: String) = compose.waitUntil(60_000) {
        // Settling the UI inside the predicate lets each check see state produced by the
        // background checks. The 60-second limit leaves room for face detection and OCR.
        compose.waitForIdle()
        compose.onAllNodes(hasText(reason, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun userDocTypes() = runBlocking { DocumentTestFiles.app.container.userDocumentStore.refresh().getOrThrow() }.map { it.type }

    @Test
    fun idFrontMatchingTheProfileIsAcceptedUploadedAndShownBackOnTheUploadScreen() {
        DocumentTestFiles.borrower("Amina", "Odhiambo", "31234567")
        val appId = DocumentTestFiles.application()
        compose.setContent {
            OkoaMkenyaTheme { WithPicker {
                val nav = rememberNavController()
                // The camera route takes its arguments from the path, so CameraScreen gets its
                // view model through navigation here instead of viewModelWith. Returning to the
                // upload screen then shows what was stored.
                NavHost(nav, "documents/{applicationId}") {
                    composable("documents/{applicationId}", listOf(navArgument("applicationId") { defaultValue = appId })) {
                        DocumentUploadScreen(onNavigateToLogin = {}, onNavigateToCameraScreen = { t, id -> went = t.name; nav.navigate("camera/${t.name}/$id") })
                    }
                    composable("camera/{documentType}/{applicationId}") {
                        CameraScreen(upPress = { went = "back"; nav.popBackStack() }, onNavigateToLogin = { went = "login" })
                    }
                }
            } }
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Take photo")).fetchSemanticsNodes().isNotEmpty() }
        // Index 0 is the ID front's Take photo button. Its callback stores the type name in went
        // before navigating.
        compose.onAllNodesWithText("Take photo")[0].performClick()
        choosePicture("id_front.png", idCard("31234567", "AMINA ODHIAMBO"))
        // Acceptance shows up as the camera screen calling upPress, which also pops back to the
        // upload screen.
        compose.waitUntil(60_000) { compose.waitForIdle(); went == "back" }
        assertEquals(listOf("NATIONAL_ID_FRONT"), userDocTypes())
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Delete National ID (Front)")).fetchSemanticsNodes().isNotEmpty() }

        // An application's own document, taken the same way, shows on return too.
        compose.onAllNodesWithText("Take photo")[4].performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Choose picture")).fetchSemanticsNodes().isNotEmpty() }
        // The fifth Take photo button belongs to the bank statement slot, confirmed by the type
        // name its callback stored.
        assertEquals("BANK_STATEMENT", went)
        choosePicture("statement.png", DocumentTestFiles.card("BANK STATEMENT", "KES 45,000", width = 640, height = 480))
        compose.waitUntil(60_000) { compose.waitForIdle(); went == "back" }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Delete Bank Statement")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun idFrontOfAnotherNumberIsRefusedWithTheReason() {
        DocumentTestFiles.borrower("Zawadi", "Njeri", "32345678")
        // A 360×240 card fails the resolution check. The same screen then takes a second pick, a
        // full card whose number differs from the profile's 32345678.
        capture(DocumentTestFiles.application(), DocumentTestFiles.card("JAMHURI YA KENYA", width = 360, height = 240))
        waitForRefusal("Image resolution too low")
        choosePicture("id_front.png", idCard("29876543", "ZAWADI NJERI"))
        waitForRefusal("ID number does not match your profile")
        compose.onNodeWithText("Photo not accepted", substring = true).assertExists()
        // No callback fired and the user has no stored documents, so a refused picture uploads
        // nothing.
        assertEquals("", went)
        assertTrue(userDocTypes().isEmpty())
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
