/*
 * Scores camera preview frames for document capture and reports each result through the callback.
 * analyze drops frames that arrive within 200 ms of the last accepted one, converts the rest to a
 * bitmap and hands it to analyzeFrame. analyzeFrame starts at 100 and subtracts penalties from
 * three sampled checks: mean brightness, red-channel edge difference, and red contrast between the
 * centre and a surrounding ring. The only mutable state is the last accepted time, read and
 * written by analyze.
 */
package com.example.okoamkenya.ui.documents

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class DocumentFrameAnalyzer(
    private val onQualityUpdate: (FrameQuality) -> Unit
) : ImageAnalysis.Analyzer {
    /**
     * Starting at 0 lets the first frame pass the throttle.
     */
    private var lastAnalysisTime = 0L
    private val analysisInterval = 200L

    override fun analyze(imageProxy: ImageProxy) {
        val currentTime = System.currentTimeMillis()
        // Skipped frames must still be closed, or CameraX stops delivering new ones.
        if (currentTime - lastAnalysisTime < analysisInterval) {
            imageProxy.close()
            return
        }

        // Set before analysis, so a frame that throws still starts a new 200 ms window.
        lastAnalysisTime = currentTime

        try {
            val bitmap = imageProxy.toBitmap()
            val quality = analyzeFrame(bitmap)
            onQualityUpdate(quality)
        } catch (e: Exception) {
            // Ignore analysis errors
        } finally {
            imageProxy.close()
        }
    }

    private fun analyzeFrame(bitmap: Bitmap): FrameQuality {
        var score = 100
        var issue: String? = null

        // Check brightness
        val brightness = calculateBrightness(bitmap)
        if (brightness < 40) {
            score -= 40
            issue = "Too dark - add more light"
        } else if (brightness > 220) {
            score -= 30
            issue = "Too bright - avoid glare"
        }

        // Check blur (simplified)
        val sharpness = estimateSharpness(bitmap)
        if (sharpness < 50) {
            score -= 30
            // Later checks use ?: so the first failing check's message is the one reported.
            issue = issue ?: "Hold camera steady"
        }

        // Check document presence in center
        val hasDocument = hasDocumentInFrame(bitmap)
        if (!hasDocument) {
            score -= 20
            issue = issue ?: "Center document in frame"
        }

        // Example: a dark frame (-40) that is also blurry (-30) scores 30 and reports the darkness
        // message; blur alone gives 70, which still passes.
        return FrameQuality(
            score = max(0, score),
            isGoodEnough = score >= 70,
            issue = issue,
            brightness = brightness,
            sharpness = sharpness,
            hasDocumentInFrame = hasDocument
        )
    }

    private fun calculateBrightness(bitmap: Bitmap): Int {
        var totalBrightness = 0
        var pixelCount = 0
        // Samples only the central 80% on each axis, at every 10th pixel.
        val startX = (bitmap.width * 0.1).toInt()
        val endX = (bitmap.width * 0.9).toInt()
        val startY = (bitmap.height * 0.1).toInt()
        val endY = (bitmap.height * 0.9).toInt()
        val step = 10

        for (x in startX until endX step step) {
            for (y in startY until endY step step) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                // Rec. 601 luma weights, giving a value from 0 to 255.
                val brightness = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
                totalBrightness += brightness
                pixelCount++
            }
        }
        // A bitmap too small to sample yields 0, which analyzeFrame treats as too dark.
        return if (pixelCount > 0) totalBrightness / pixelCount else 0
    }

    private fun estimateSharpness(bitmap: Bitmap): Int {
        var edgeIntensity = 0
        val step = 10

        // Bounds keep x + step and y + step inside the bitmap; only the red channel is compared.
        for (x in step until bitmap.width - step step step) {
            for (y in step until bitmap.height - step step step) {
                val center = bitmap.getPixel(x, y)
                val right = bitmap.getPixel(x + step, y)
                val bottom = bitmap.getPixel(x, y + step)

                edgeIntensity += abs(Color.red(center) - Color.red(right))
                edgeIntensity += abs(Color.red(center) - Color.red(bottom))
            }
        }

        // The sum grows with frame size, so a larger frame scores sharper for the same content
        // before the cap of 100.
        return min(100, edgeIntensity / 1000)
    }

    private fun hasDocumentInFrame(bitmap: Bitmap): Boolean {
        val centerX = bitmap.width / 2
        val centerY = bitmap.height / 2
        // Quarter of the shorter side, e.g. 120 for a 640x480 frame.
        val radius = min(bitmap.width, bitmap.height) / 4
        var contrastSum = 0
        var samples = 0

        // Gives 13 angles; 0 and 360 land on the same point, so that point is counted twice.
        for (angle in 0..360 step 30) {
            val rad = Math.toRadians(angle.toDouble())
            val x = (centerX + radius * cos(rad)).toInt()
            val y = (centerY + radius * sin(rad)).toInt()

            if (x in 0 until bitmap.width && y in 0 until bitmap.height) {
                val edgePixel = bitmap.getPixel(x, y)
                val centerPixel = bitmap.getPixel(centerX, centerY)
                contrastSum += abs(Color.red(edgePixel) - Color.red(centerPixel))
                samples++
            }
        }

        val avgContrast = if (samples > 0) contrastSum / samples else 0
        // Threshold is on the mean red difference, on a 0 to 255 scale.
        return avgContrast > 20
    }
}
