/*
 * Supplies the fixtures the document tests share. offer writes the bytes to the cache directory,
 * records the name and MIME type in files, registers a stream for a content URI and sets picked to
 * that URI. Provider answers type and name/size queries from the same map, so install must run
 * before a screen reads the URI. WithPicker puts a registry into composition that hands picked to
 * any launched picker and grants permissions, and viewModelWith builds ViewModels with navigation
 * arguments. borrower and application set up a signed-in borrower with a loan application, and
 * card and pdf produce upload content.
 */
package com.example.okoamkenya

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.model.loans.EmploymentStatus
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * What the document tests share: files the user "picks" (named and typed by a content provider under a
 * content URI, as a picker would hand them), a result registry that answers the screens' pickers
 * and permission requests, a borrower with an application made through the app's own calls, and
 * pictures drawn here (ID cards) and a PDF written here.
 */
object DocumentTestFiles {
    /**
     * Must equal the authority in the URIs that offer builds, so the Provider registered by
     * install resolves them.
     */
    const val AUTHORITY = "com.example.okoamkenya.testfiles"
    /**
     * Keyed by the offered name, which is also the URI's last path segment. Offering a name again
     * replaces its file and type.
     */
    private val files = mutableMapOf<String, Pair<File, String>>()

    /** The content URI the next picker returns. */
    var picked: Uri? = null

    /**
     * A getter, so each access reads the application of the current test.
     */
    val app get() = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>()

    fun install() = Robolectric.setupContentProvider(Provider::class.java, AUTHORITY)

    fun offer(name: String, mime: String, bytes: ByteArray): Uri {
        val file = File(app.cacheDir, "offered_$name").apply { writeBytes(bytes) }
        files[name] = file to mime
        val uri = Uri.parse("content://$AUTHORITY/$name")
        // The stream is handed out directly: a provider's file descriptor needs JDK internals here.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Setting picked here means the next picker launched under WithPicker returns this URI
        // with no further step.
        return uri.also { picked = it }
    }

    class Provider : ContentProvider() {
        override fun onCreate() = true
        /**
         * An unknown URI gives null, so getType and query return null for it.
         */
        private fun of(uri: Uri) = files[uri.lastPathSegment]
        override fun getType(uri: Uri) = of(uri)?.second
        /**
         * Returns one row holding the display name and the file's byte length. Projection,
         * selection, arguments and sort order are ignored.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            of(uri)?.let { (f, _) ->
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, f.length())) }
            }
        /**
         * Read-only: inserts return no URI, and deletes and updates report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Answers document pickers with [picked] and grants every permission asked for. */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Results are dispatched synchronously inside launch. Permission requests get
                // true, and every other contract gets picked, which is null if nothing was
                // offered.
                dispatchResult(requestCode, if (contract is ActivityResultContracts.RequestPermission) true else picked)
            }
        }
    }

    /**
     * Wrap the screen under test in this so its activity-result launchers use the registry above.
     */
    @Composable
    fun WithPicker(content: @Composable () -> Unit) =
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner, content = content)

    /** A ViewModel from the app's factory with these navigation arguments, as a back-stack entry gives them. */
    @Composable
    inline fun <reified VM : ViewModel> viewModelWith(vararg args: Pair<String, String>): VM {
        // Throws when no ViewModelStoreOwner is in composition, and the cast fails if the owner
        // has no default creation extras.
        val owner = LocalViewModelStoreOwner.current!!
        // The owner's default extras are copied and DEFAULT_ARGS_KEY is set to a Bundle of the
        // pairs. A SavedStateHandle created from these extras therefore holds them as its
        // arguments.
        val extras: CreationExtras = MutableCreationExtras((owner as HasDefaultViewModelProviderFactory).defaultViewModelCreationExtras)
            .apply { set(androidx.lifecycle.DEFAULT_ARGS_KEY, bundleOf(*args)) }
        return viewModel(factory = AppViewModelProvider.Factory, extras = extras)
    }

    /** Registers, verifies and completes a borrower with this national ID; returns the email. */
    fun borrower(first: String, last: String, nationalId: String): String = runBlocking {
        val c = app.container
        val email = "${first.lowercase()}.${nationalId}@example.com"
        // The phone is 07 plus the last eight characters of the ID, so 31234567 gives 0731234567.
        c.authRepository.register(first, last, email, "07" + nationalId.takeLast(8), "Secret123!").getOrThrow()
        c.verificationRepository.sendEmailOtp(email).getOrThrow()
        // The code is read from the backend log, so sendEmailOtp must come first and TestBackend
        // must already be running.
        c.verificationRepository.verifyEmailOtp(email, TestBackend.lastCode(email)).getOrThrow()
        // Runs on the session that register opened, after the email is verified.
        c.authRepository.updateProfile(nationalId = nationalId, dateOfBirth = "1990-03-14", address = "Moi Avenue 1", county = "Nairobi").getOrThrow()
        email
    }

    /** A salary-advance application of the signed-in borrower; returns its id. */
    fun application(): String = runBlocking {
        // Needs a signed-in borrower, for example from borrower. getOrThrow turns a refused
        // application into a test failure.
        app.container.loanRepository.applyForLoan(
            productId = 1, amount = 5000.0, months = 1, purpose = "School fees", employmentStatus = EmploymentStatus.EMPLOYED,
            consentToCredit = true, termsAccepted = true, userSelectedDurationValue = 1, totalDurationDays = 30
        ).getOrThrow().id
    }

    /** A grey card with a dark border and these lines in large bold type, as a PNG of [width] x [height]. */
    fun card(vararg lines: String, width: Int = 1200, height: Int = 1000): ByteArray {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(200, 205, 200))
        val ink = Paint().apply { color = Color.BLACK; textSize = 54f; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        val frame = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 12f }
        // The border is inset 20 pixels on every side.
        canvas.drawRect(20f, 20f, width - 20f, height - 20f, frame)
        // Baselines start at 130 and step by 110. At the default height the eighth line sits at
        // 900, and a ninth (1010) would fall past the border.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 70f, 130f + i * 110f, ink) }
        return java.io.ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A one-page PDF, written by hand. */
    fun pdf(): ByteArray {
        // A catalog pointing to the page tree, a tree with one kid, and a 200 x 200 page.
        val body = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"
        )
        val out = StringBuilder("%PDF-1.4\n")
        // Each offset is taken before its object is appended. The header is 9 characters, so
        // object 1 starts at 9.
        val offsets = body.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        // Four entries: object 0 as the free-list head, then one in-use entry per object.
        out.append("xref\n0 4\n0000000000 65535 f \n")
        // Offsets are zero-padded to ten digits, so 9 becomes 0000000009.
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        // startxref gives the position where the xref table begins.
        out.append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray()
    }
}
