// Stand-in replacement of ML Kit face detection, handing the work to OpenCV: the detector itself.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

/**
 * Finds frontal faces in a bitmap InputImage with OpenCV's Haar cascade (Debian package
 * opencv-data). Detection runs on the calling thread; the returned Task is already complete.
 */
class FaceDetector internal constructor(private val options: FaceDetectorOptions) {

    private var cascade: CascadeClassifier? = null

    fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(detect(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun close() {
        cascade = null
    }

    private fun detect(image: InputImage): List<Face> {
        val bitmap = image.bitmapInternal ?: throw IllegalArgumentException("Only bitmap images are supported")
        val classifier = cascade ?: run {
            nu.pattern.OpenCV.loadLocally()
            CascadeClassifier(CASCADE).also {
                check(!it.empty()) { "Face cascade not found: $CASCADE" }
                cascade = it
            }
        }
        // rotationDegrees is never read, so boxes are in the bitmap's stored frame; ML Kit turns
        // the image upright first and reports boxes in that frame.
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // BT.601 luma of each ARGB pixel
        val grey = ByteArray(w * h) { i ->
            val p = pixels[i]
            ((299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000).toByte()
        }
        val mat = Mat(h, w, CvType.CV_8UC1)
        mat.put(0, 0, grey)
        Imgproc.equalizeHist(mat, mat)
        val found = MatOfRect()
        val min = (options.minFaceSize * w).toDouble()
        classifier.detectMultiScale(mat, found, 1.1, 3, 0, Size(min, min), Size())
        mat.release()
        return found.toArray().map { Face(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
    }

    private companion object {
        const val CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
    }
}
