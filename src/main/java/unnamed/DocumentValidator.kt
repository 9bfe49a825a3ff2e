/*
 * Scores a photographed loan document out of 100 before upload. It decodes the image from a
 * content Uri, then subtracts points for poor resolution, blur, brightness and edge measures
 * computed on the CPU. When the requirement asks for it, it also counts faces and reads text with
 * ML Kit. For ID-type requirements it passes the text to IDInformationExtractor, whose confidence,
 * ID number and side check decide further deductions. The result is valid when the clamped score
 * reaches the requirement's minimum, and both ML Kit clients are created lazily and shared by
 * every call until cleanup closes them.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import com.example.okoamkenya.model.loans.documents.DocumentRequirement
import com.example.okoamkenya.model.loans.documents.DocumentValidationResult
import com.example.okoamkenya.model.loans.documents.idinfo.ExtractedIDInfo
import com.example.okoamkenya.model.loans.documents.idinfo.IDInformationExtractor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Suppress("LocalVariableName")
class DocumentValidator(private val context: Context) {

    /**
     * Created on first access, which happens only when a requirement asks for face detection, or
     * in cleanup. Fast mode with landmarks and classification off is enough, because only the
     * number of faces found is used.
     */
    private val faceDetector: FaceDetector by lazy {
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setMinFaceSize(0.15f) // Detect smaller faces
            .build()
        FaceDetection.getClient(options)
    }

    /**
     * Latin-script recognizer, also created on first access from performOCR or cleanup.
     */
    private val textRecognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * MIN_BLUR_THRESHOLD is the blur score below which a warning is raised and the result's blur
     * flag is set. MAX_BRIGHTNESS is the grey level above which the mild brightness warning
     * applies and the result's brightness flag is set. They sit on the 0-100 blur scale and the
     * 0-255 grey scale of the helpers below.
     */
    companion object {
        private const val MIN_BLUR_THRESHOLD = 50
        private const val MAX_BRIGHTNESS = 220
    }

    /**
     * Runs on Dispatchers.Default because the pixel loops are CPU-bound, and switches to IO for
     * the ML Kit steps. Example: a 700x500 photo with blur 40 and brightness 35 loses 10 for
     * resolution, 10 for blur and 10 for darkness, ending at 70. That is valid if the
     * requirement's minimum is 70 or less.
     */
    suspend fun validateDocument(
        uri: Uri,
        requirement: DocumentRequirement
    ): DocumentValidationResult = withContext(Dispatchers.Default) {
        // A failed decode ends validation at once with score 0 and a single message, so no other
        // check runs.
        val bitmap = loadBitmap(uri) ?: return@withContext DocumentValidationResult(
            false,
            0,
            listOf("Failed to load image")
        )

        // The finally block recycles the decoded bitmap on every exit from here, including
        // exceptions. By then the face and text calls have already resumed, so ML Kit no longer
        // reads it.
        try {
            val issues = mutableListOf<String>()
            val warnings = mutableListOf<String>()
            var qualityScore = 100

            // ✅ STEP 1: Resolution validation (critical)
            val scaledBitmap = if (bitmap.width > 1600) {
                // Pixel metrics run on a copy at most 1600 wide, keeping the aspect ratio with
                // integer maths; a 2048x1536 decode becomes 1600x1200 (1536*1600/2048).
                Bitmap.createScaledBitmap(bitmap, 1600, (bitmap.height * 1600 / bitmap.width), true)
            } else {
                bitmap
            }

            // Minimum resolution check
            val minWidth = 400
            val minHeight = 300

            // Resolution is judged on the decoded bitmap, not the scaled copy. Below 400x300 in
            // either dimension is an issue costing 50, and below 800x600 is only a warning costing
            // 10. For example, 900x550 gets the warning because its height is under 600.
            if (bitmap.width < minWidth || bitmap.height < minHeight) {
                issues.add("Image resolution too low. Please retake.")
                qualityScore -= 50
                Log.w("Validator", "CRITICAL: Resolution too low ${bitmap.width}x${bitmap.height}")
            } else if (bitmap.width < 800 || bitmap.height < 600) {
                warnings.add("Resolution could be better (current: ${bitmap.width}x${bitmap.height})")
                qualityScore -= 10
            }

            // ✅ STEP 2: Image quality metrics
            val blurScore = detectBlurNative(scaledBitmap)
            val brightnessLevel = calculateBrightness(scaledBitmap)
            val hasDocument = detectDocumentEdgesNative(scaledBitmap)

            Log.d("Validator", "Blur: $blurScore, Brightness: $brightnessLevel, Edges: $hasDocument")

            // Blur detection
            when {
                // The first matching branch wins, so a score of 25 costs 20 only, 40 costs 10, and
                // 50 or more costs nothing.
                blurScore < 30 -> {
                    issues.add("Image is very blurry. Please hold camera steady.")
                    qualityScore -= 20
                }
                blurScore < MIN_BLUR_THRESHOLD -> {
                    warnings.add("Image slightly blurry")
                    qualityScore -= 10
                }
            }

            // Brightness detection
            when {
                // Order matters: the stronger checks at 30 and 230 come first so they win. A level
                // of 25 costs 15 rather than 10, 35 costs 10, 225 costs 10, and anything from 40
                // to 220 costs nothing.
                brightnessLevel < 30 -> {
                    warnings.add("Image quite dark")
                    qualityScore -= 15
                }
                brightnessLevel > 230 -> {
                    warnings.add("Image very bright, may have glare")
                    qualityScore -= 15
                }
                brightnessLevel < 40 -> {
                    warnings.add("Image a bit dark")
                    qualityScore -= 10
                }
                brightnessLevel > MAX_BRIGHTNESS -> {
                    warnings.add("Image a bit bright")
                    qualityScore -= 10
                }
            }

            // ✅ STEP 3: Document edge detection
            if (!hasDocument) {
                warnings.add("Document edges not fully visible")
                qualityScore -= 10
            }

            // Clean up scaled bitmap if created
            if (scaledBitmap != bitmap) {
                // The scaled copy can be freed here because the face and text steps below read the
                // full decoded bitmap.
                scaledBitmap.recycle()
            }

            // Declared outside the IO block so that values assigned inside it reach the final
            // result.
            var faceCount = 0
            var extractedText: String? = null
            var extractedIDInfo: ExtractedIDInfo? = null

            // Face detection and OCR run one after another on the IO dispatcher
            withContext(Dispatchers.IO) {
                // ✅ STEP 4: Face detection (for ID documents)
                if (requirement.requiresFaceDetection) {
                    // detectFaces suspends until ML Kit answers and reports 0 on failure, so a
                    // detector error counts as no face and costs 15.
                    faceCount = detectFaces(bitmap)
                    Log.d("Validator", "Faces detected: $faceCount")
                    if (faceCount == 0) {
                        issues.add("No face detected on ID. Ensure photo is visible.")
                        qualityScore -= 15
                    }
                }

                // ✅ STEP 5: OCR (for text documents)
                if (requirement.requiresOCR) {
                    // A null result from failed recognition is treated like blank text: an issue
                    // costing 20, and no ID extraction.
                    extractedText = performOCR(bitmap)
                    Log.d("Validator", "OCR Text length: ${extractedText?.length ?: 0}")

                    if (extractedText.isNullOrBlank()) {
                        issues.add("No readable text found on document. Please retake.")
                        qualityScore -= 20
                    } else if (requirement.type.name.contains("ID") &&
                        (requirement.type.name.contains("NATIONAL") || requirement.type.name.contains("GUARANTOR"))
                    ) {

                        // The side comes only from the requirement's type name containing BACK,
                        // not from the picture. The back branch then checks the text itself with
                        // isLikelyBackSide.
                        val isBackSide = requirement.type.name.contains("BACK")
                        val extractor = IDInformationExtractor()
                        extractedIDInfo = extractor.extractKenyanIDInfo(extractedText!!, isBackSide)

                        Log.d("Validator", "Extracted ID info:")
                        Log.d("Validator", "  Is Back: $isBackSide")
                        Log.d("Validator", "  ID: ${if (extractedIDInfo?.idNumber != null) "<present>" else null}")
                        Log.d("Validator", "  Name: ${if (extractedIDInfo?.fullName != null) "<present>" else null}")
                        Log.d("Validator", "  Confidence: ${extractedIDInfo?.confidence}")

                        // On the front, zero confidence costs 60 and skips the other checks.
                        // Otherwise, confidence under 0.3 and a missing ID number each cost 10, so
                        // both together cost 20.
                        if (!isBackSide) {
                            // ── FRONT side ────────────────────────────────────────────────
                            when {
                                // confidence == 0 means no Kenyan ID keywords were found at all,
                                // which is a hard rejection
                                extractedIDInfo!!.confidence == 0f -> {
                                    issues.add("This does not appear to be a Kenyan National ID.\nPlease photograph the front of your Kenyan National ID.")
                                    qualityScore -= 60
                                    Log.e("Validator", "Front rejected — no Kenyan ID keywords")
                                }
                                else -> {
                                    if (extractedIDInfo!!.confidence < 0.3f) {
                                        // Kenyan ID detected but text is poor quality
                                        issues.add("Could not read ID details clearly. Please retake.")
                                        qualityScore -= 10
                                    }
                                    if (extractedIDInfo!!.idNumber == null) {
                                        issues.add("ID number not detected. Ensure it's visible.")
                                        qualityScore -= 10
                                    }
                                }
                            }
                        } else {
                            // ── BACK side ─────────────────────────────────────────────────
                            when {
                                // Same zero-confidence check as above
                                extractedIDInfo!!.confidence == 0f -> {
                                    issues.add("This does not appear to be the back of a Kenyan National ID.\nPlease photograph the back of your Kenyan National ID.")
                                    qualityScore -= 60
                                    Log.e("Validator", "Back rejected — no Kenyan ID keywords")
                                }
                                // Front text detected on the back photo — they submitted the wrong side
                                !extractor.isLikelyBackSide(extractedText!!) -> {
                                    // Reached only when confidence is not zero, so a wrong-side
                                    // photo with readable text still loses 60. The low-confidence
                                    // check below runs only when this one passes.
                                    issues.add("This appears to be the front of your ID, not the back.\nPlease flip your ID card and photograph the other side.")
                                    qualityScore -= 60
                                    Log.e("Validator", "Back rejected — front keywords detected, likely submitted front as back")
                                }
                                // Low confidence on the back — warn but don't block
                                extractedIDInfo!!.confidence < 0.2f -> {
                                    // A warning rather than an issue, so a faint back costs only 5
                                    // and the message still reaches the user.
                                    warnings.add("Could not clearly read back ID text. Our team will verify.")
                                    qualityScore -= 5
                                }
                            }
                        }
                    }
                }
            }

            // ✅ FINAL VALIDATION RESULT
            qualityScore = maxOf(0, qualityScore) // Clamp to 0+
            // isValid depends only on the quality score reaching the required threshold.
            // Warnings and issues lower the score but do not block submission on their own.
            val hasCriticalIssues = qualityScore < requirement.minQualityScore
            // Warnings follow issues in one list, each prefixed with a space. With no warnings,
            // the issues list is used unchanged.
            val allIssues = if (warnings.isNotEmpty()) issues + warnings.map { " $it" } else issues

            val isValid = !hasCriticalIssues

            Log.d("Validator", "========================================")
            Log.d("Validator", "Quality Score: $qualityScore/${requirement.minQualityScore}")
            Log.d("Validator", "Is Valid: $isValid")
            Log.d("Validator", "Issues: $issues")
            Log.d("Validator", "Warnings: $warnings")
            Log.d("Validator", "========================================")

            // After the score and messages come the OCR text and face count, then flags for blur
            // below 50, brightness above 220 and missing edges. These are followed by the score as
            // a fraction (70 becomes 0.7) and any extracted ID data. The flags use the milder
            // thresholds, so a blur score of 25 and one of 45 both set the blur flag.
            return@withContext DocumentValidationResult(
                isValid,
                qualityScore,
                allIssues,
                extractedText,
                faceCount,
                (blurScore < MIN_BLUR_THRESHOLD),
                (brightnessLevel > MAX_BRIGHTNESS),
                !hasDocument,
                qualityScore / 100f,
                extractedIDInfo
            )
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Decoding runs on IO. On Android P and later, ImageDecoder yields a software sRGB bitmap
     * whose pixels the loops below can read. Older versions use the MediaStore call at full size.
     * Any exception is logged and turned into null.
     */
    private suspend fun loadBitmap(uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                    // Only shrinks, keeping the aspect ratio: the longer side becomes at most 2048,
                    // so the resolution check below still sees a small photo as small.
                    val scale = minOf(1f, 2048f / maxOf(info.size.width, info.size.height))
                    // Example: a 4000x3000 image gives scale 0.512 and a 2048x1536 target, while
                    // 1200x900 keeps scale 1. Target sizes are truncated toward zero.
                    decoder.setTargetSize((info.size.width * scale).toInt(), (info.size.height * scale).toInt())
                }
            } else {
                @Suppress("DEPRECATION")
                android.provider.MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
        } catch (e: Exception) {
            Log.e("DocumentValidator", "Failed to load bitmap", e)
            null
        }
    }

    // Blur detection based on Laplacian variance
    private fun detectBlurNative(bitmap: Bitmap): Int {
        // The copy is stretched to exactly 640x480 whatever the input's aspect ratio. Filtering is
        // off, so pixels are sampled rather than blended.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 640, 480, false)
        val width = scaledBitmap.width
        val height = scaledBitmap.height

        var laplacianVariance = 0.0
        var count = 0

        // Stride to check every 2nd pixel for efficiency
        for (y in 1 until height - 1 step 2) {
            // With y from 1 to 477 and x from 1 to 637 in steps of 2, 239 x 319 = 76,241 pixels
            // are sampled, each with all four neighbours inside the image.
            for (x in 1 until width - 1 step 2) {
                val center = getGrayscale(scaledBitmap.getPixel(x, y))
                val top = getGrayscale(scaledBitmap.getPixel(x, y - 1))
                val bottom = getGrayscale(scaledBitmap.getPixel(x, y + 1))
                val left = getGrayscale(scaledBitmap.getPixel(x - 1, y))
                val right = getGrayscale(scaledBitmap.getPixel(x + 1, y))

                // Laplacian edge detection
                val laplacian = (-4 * center + top + bottom + left + right)
                // Each term is the squared response. A flat area adds 0, while a white pixel with
                // black neighbours gives -1020 and adds about a million.
                laplacianVariance += laplacian * laplacian
                count++
            }
        }

        // Scaling to the size the bitmap already has returns the bitmap itself, which the caller
        // still reads.
        if (scaledBitmap != bitmap) scaledBitmap.recycle()

        // Normalize score (0-100)
        val normalizedScore = (laplacianVariance / count / 50).coerceIn(0.0, 100.0)
        return normalizedScore.toInt()
    }

    private fun getGrayscale(pixel: Int): Int {
        val r = android.graphics.Color.red(pixel)
        val g = android.graphics.Color.green(pixel)
        val b = android.graphics.Color.blue(pixel)
        // Weighted sum of the red, green and blue channels, giving 0-255; pure red becomes 76
        // after truncation.
        return (0.299 * r + 0.587 * g + 0.114 * b).toInt()
    }

    // Average brightness over a sampled grid
    private fun calculateBrightness(bitmap: Bitmap): Int {
        // Sampling every tenth pixel of a 100x100 copy gives a 10x10 grid of 100 readings. These
        // are averaged with integer division into the 0-255 grey range that validateDocument
        // compares against 30, 40, 220 and 230.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false)
        var totalBrightness = 0
        var pixelCount = 0

        for (x in 0 until scaledBitmap.width step 10) {
            for (y in 0 until scaledBitmap.height step 10) {
                val pixel = scaledBitmap.getPixel(x, y)
                totalBrightness += getGrayscale(pixel)
                pixelCount++
            }
        }

        if (scaledBitmap != bitmap) scaledBitmap.recycle()
        return if (pixelCount > 0) totalBrightness / pixelCount else 0
    }

    // Edge detection used to check that the document outline is visible
    private fun detectDocumentEdgesNative(bitmap: Bitmap): Boolean {
        // Uses the same stretched 640x480 copy and stride-2 sampling as detectBlurNative. Each
        // sample applies the two 3x3 Sobel kernels and counts as an edge when the gradient
        // magnitude exceeds 80.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 640, 480, false)
        val width = scaledBitmap.width
        val height = scaledBitmap.height

        // Sobel edge detection with stride
        var edgeCount = 0
        val threshold = 80

        for (y in 1 until height - 1 step 2) {
            for (x in 1 until width - 1 step 2) {
                val gx = -getGrayscale(scaledBitmap.getPixel(x - 1, y - 1)) +
                        getGrayscale(scaledBitmap.getPixel(x + 1, y - 1)) +
                        -2 * getGrayscale(scaledBitmap.getPixel(x - 1, y)) +
                        2 * getGrayscale(scaledBitmap.getPixel(x + 1, y)) +
                        -getGrayscale(scaledBitmap.getPixel(x - 1, y + 1)) +
                        getGrayscale(scaledBitmap.getPixel(x + 1, y + 1))

                val gy = getGrayscale(scaledBitmap.getPixel(x - 1, y - 1)) +
                        2 * getGrayscale(scaledBitmap.getPixel(x, y - 1)) +
                        getGrayscale(scaledBitmap.getPixel(x + 1, y - 1)) +
                        -getGrayscale(scaledBitmap.getPixel(x - 1, y + 1)) +
                        -2 * getGrayscale(scaledBitmap.getPixel(x, y + 1)) +
                        -getGrayscale(scaledBitmap.getPixel(x + 1, y + 1))

                val magnitude = kotlin.math.sqrt(((gx * gx + gy * gy).toDouble()))
                if (magnitude > threshold) edgeCount++
            }
        }

        if (scaledBitmap != bitmap) scaledBitmap.recycle()
        // The divisor is 320 x 240 = 76,800, so more than 6,144 edge samples are needed to pass 8
        // percent.
        val edgePercentage = (edgeCount * 100.0) / ((width / 2) * (height / 2))
        return edgePercentage > 8.0
    }


    /**
     * Bridges the ML Kit task to a coroutine: the success listener resumes with the face count and
     * the failure listener with 0. A synchronous exception also resumes with 0. Rotation 0 passes
     * the bitmap as it is.
     */
    private suspend fun detectFaces(bitmap: Bitmap): Int = suspendCoroutine { cont ->
        try {
            val inputImage = InputImage.fromBitmap(bitmap, 0)
            faceDetector.process(inputImage)
                .addOnSuccessListener { faces ->
                    cont.resume(faces.size)
                }
                .addOnFailureListener { e ->
                    Log.e("DocumentValidator", "Face detection failed", e)
                    cont.resume(0)
                }
        } catch (e: Exception) {
            Log.e("DocumentValidator", "Face detection error", e)
            cont.resume(0)
        }
    }

    /**
     * The same bridge for text recognition. It resumes with all recognised text as one string, or
     * with null on failure, which validateDocument treats like blank text.
     */
    private suspend fun performOCR(bitmap: Bitmap): String? = suspendCoroutine { cont ->
        try {
            val inputImage = InputImage.fromBitmap(bitmap, 0)
            textRecognizer.process(inputImage)
                .addOnSuccessListener { visionText ->
                    cont.resume(visionText.text)
                }
                .addOnFailureListener { e ->
                    Log.e("DocumentValidator", "OCR failed", e)
                    cont.resume(null)
                }
        } catch (e: Exception) {
            Log.e("DocumentValidator", "OCR error", e)
            cont.resume(null)
        }
    }

    /**
     * Reading the lazy properties here creates any client not yet used just to close it. The lazy
     * values keep the closed clients, so this belongs after the last validateDocument call.
     */
    fun cleanup() {
        try {
            faceDetector.close()
            textRecognizer.close()
        } catch (e: Exception) {
            Log.e("DocumentValidator", "Cleanup error", e)
        }
    }
}
