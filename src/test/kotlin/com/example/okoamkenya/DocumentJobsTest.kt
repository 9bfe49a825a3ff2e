/*
 * Exercises document upload, deletion and viewing under Robolectric against the test backend, with
 * files offered through DocumentTestFiles' picker. Each test creates a borrower and an
 * application, then shows DocumentUploadScreen with a view model built from explicit arguments. It
 * acts through the screen's buttons and checks results both on screen and through the app's
 * repositories. No camera screen is composed, so the camera callback only records its arguments.
 */
package com.example.okoamkenya

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.okoamkenya.DocumentTestFiles.WithPicker
import com.example.okoamkenya.DocumentTestFiles.viewModelWith
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.ui.components.DocumentViewerDialogContent
import com.example.okoamkenya.ui.documents.DocumentUploadScreen
import com.example.okoamkenya.ui.loans.applications.ApplicationDetailsViewModel
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Upload and viewing: the upload screen with its ViewModel from the factory, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentJobsTest {
    @get:Rule val compose = createComposeRule()
    private val container get() = DocumentTestFiles.app.container
    /**
     * Last type and application id passed to onNavigateToCameraScreen, null until a Take photo
     * button is pressed.
     */
    private var camera: Pair<DocumentType, String>? = null

    @Before fun files() { DocumentTestFiles.install() }

    /**
     * Matches text as a substring after letting the UI settle. The 30-second default can be raised
     * for slower steps such as image uploads.
     */
    private fun waitFor(text: String, timeout: Long = 30_000) = compose.waitUntil(timeout) {
        compose.waitForIdle()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun showUpload(applicationId: String) = compose.setContent {
        OkoaMkenyaTheme { WithPicker {
            DocumentUploadScreen(onNavigateToLogin = {}, onNavigateToCameraScreen = { t, id -> camera = t to id },
                viewModel = viewModelWith("applicationId" to applicationId))
        } }
    }

    /** Order of the slots on the screen: the factory's groups, their types in turn. */
    private fun chooseFileFor(type: DocumentType) {
        // Each slot has exactly one Choose file button, so a type's index in this list selects its
        // button. If the factory's groups change order or gain a slot, this list must change with
        // them.
        val slots = listOf(DocumentType.NATIONAL_ID_FRONT, DocumentType.NATIONAL_ID_BACK, DocumentType.PROOF_OF_INCOME,
            DocumentType.GUARANTOR_ID_FRONT, DocumentType.GUARANTOR_ID_BACK, DocumentType.BANK_STATEMENT)
        compose.onAllNodesWithText("Choose file")[slots.indexOf(type)].performScrollTo().performClick()
    }

    @Test
    fun uploadsAPdfForTheApplicationUnderItsRequirements() {
        DocumentTestFiles.borrower("Baraka", "Mwangi", "30111222")
        val appId = DocumentTestFiles.application()
        showUpload(appId)
        waitFor("National ID · Required")
        waitFor("Bank Statement · Optional")
        compose.onAllNodesWithText("Take photo")[0].performScrollTo().performClick()
        // Take photo only reports the type and application here, proving the slot routes to the
        // camera with the right id.
        compose.waitUntil(5_000) { camera == DocumentType.NATIONAL_ID_FRONT to appId }

        // The file is queued before its slot's button is clicked.
        DocumentTestFiles.offer("statement.pdf", "application/pdf", DocumentTestFiles.pdf())
        chooseFileFor(DocumentType.BANK_STATEMENT)
        waitFor("Bank Statement uploaded successfully!")
        waitFor("Bank Statement · Complete")
        // single() also checks that the upload created exactly one document on the application.
        val doc = runBlocking { container.loanRepository.getApplication(appId).getOrThrow() }.documents.single()
        assertEquals("BANK_STATEMENT" to "application/pdf", doc.type to doc.mimeType)

        // A delete the server never gets (the session has ended) is reported, and the document stays.
        container.tokenManager.clearTokens()
        compose.onNodeWithText("Delete Bank Statement").performScrollTo().performClick()
        waitFor("Failed to delete Bank Statement")
        compose.onNodeWithText("Bank Statement · Complete", substring = true).assertExists()
    }

    @Test
    fun deletesTheUsersProofOfIncome() {
        DocumentTestFiles.borrower("Neema", "Otieno", "30222333")
        showUpload(DocumentTestFiles.application())
        waitFor("Proof of Income · Required")
        DocumentTestFiles.offer("payslip.png", "image/png", DocumentTestFiles.card("PAYSLIP MARCH", "NET PAY KES 45,000"))
        chooseFileFor(DocumentType.PROOF_OF_INCOME)
        // Allows 60 seconds for the image upload, twice the default.
        waitFor("Proof of Income · Complete", 60_000)
        // Proof of income is stored with the user, not the application, so it is checked through
        // userDocumentStore.
        assertTrue(runBlocking { container.userDocumentStore.refresh().getOrThrow() }.any { it.type == "PROOF_OF_INCOME" })

        compose.onNodeWithText("Delete Proof of Income").performScrollTo().performClick()
        // Once deleted, the slot falls back to Required.
        waitFor("Proof of Income · Required")
        assertTrue(runBlocking { container.userDocumentStore.refresh().getOrThrow() }.none { it.type == "PROOF_OF_INCOME" })
    }

    @Test
    fun viewsAnApplicationDocumentThroughItsSignedUrl() {
        DocumentTestFiles.borrower("Imani", "Kariuki", "30333444")
        val appId = DocumentTestFiles.application()
        val pdf = DocumentTestFiles.pdf()
        // The PDF is written to the cache and uploaded through documentRepository directly. The
        // test therefore starts with a stored document and skips the upload screen.
        val file = java.io.File(DocumentTestFiles.app.cacheDir, "bank.pdf").apply { writeBytes(pdf) }
        runBlocking { container.documentRepository.uploadDocument(Uri.fromFile(file), appId, DocumentType.BANK_STATEMENT) {}.getOrThrow() }
        val record = runBlocking { container.loanRepository.getApplication(appId).getOrThrow() }.documents.single()

        lateinit var details: ApplicationDetailsViewModel
        compose.setContent {
            // details is assigned inside setContent so the test calls viewDocument on the same
            // instance the content observes.
            details = viewModelWith("applicationId" to appId)
            val state by details.uiState.collectAsState()
            OkoaMkenyaTheme {
                // The dialog appears only once the view model holds a document URL.
                state.documentUrl?.let {
                    DocumentViewerDialogContent(state.selectedDocument!!, it, {}, mutableStateOf(false), mutableStateOf(false), LocalContext.current)
                }
            }
        }
        // runOnIdle calls viewDocument on the UI thread once composition has settled.
        compose.runOnIdle { details.viewDocument(record) }
        compose.waitUntil(10_000) { compose.waitForIdle(); details.uiState.value.documentUrl != null }
        waitFor(record.fileName)
        waitFor("PDF document")

        compose.onNodeWithText("Open externally").performClick()
        val opened = shadowOf(DocumentTestFiles.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // A plain OkHttpClient, with none of the app's token handling, must get back exactly the
        // uploaded bytes, so the signed URL works by itself.
        val body = OkHttpClient().newCall(Request.Builder().url(opened.data.toString()).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(pdf, body)

        compose.onNodeWithText("Share").performClick()
        // Share starts a chooser, and its wrapped EXTRA_INTENT carries the same URL as plain text.
        val shared = shadowOf(DocumentTestFiles.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain" to opened.data.toString(), shared.type to shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    companion object {
        /**
         * The backend starts once, before any test in the class.
         */
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
