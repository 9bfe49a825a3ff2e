// Stand-in replacement of ML Kit text recognition, handing the work to Tesseract: the recognizer itself.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.bytedeco.tesseract.TessBaseAPI
import java.io.File

/**
 * Reads the text of a bitmap InputImage with Tesseract (org.bytedeco:tesseract, native for x86-64
 * and arm64) and the trained data of Debian's tesseract-ocr-eng (or TESSDATA_PREFIX). Recognition
 * runs on the calling thread; the returned Task is already complete.
 */
class TextRecognizer internal constructor(private val options: TextRecognizerOptions) {

    private var api: TessBaseAPI? = null

    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(Text(recognize(image)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    @Synchronized
    fun close() {
        api?.End()
        api = null
    }

    @Synchronized
    private fun recognize(image: InputImage): String {
        val bitmap = image.bitmapInternal ?: throw IllegalArgumentException("Only bitmap images are supported")
        val tess = api ?: TessBaseAPI().also {
            val data = listOfNotNull(System.getenv("TESSDATA_PREFIX"), *TESSDATA)
                .firstOrNull { dir -> File(dir, "${options.language}.traineddata").isFile }
                ?: throw IllegalStateException("No ${options.language}.traineddata found")
            check(it.Init(data, options.language) == 0) { "Tesseract could not start with $data" }
            api = it
        }
        // rotationDegrees goes unread, so text is read from the bitmap as stored; ML Kit turns the
        // image upright before recognising it.
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // BT.601 luma of each ARGB pixel, one byte a pixel
        val grey = ByteArray(w * h) { i ->
            val p = pixels[i]
            ((299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000).toByte()
        }
        tess.SetImage(grey, w, h, 1, w)
        val out = tess.GetUTF8Text() ?: return ""
        return try { out.string.trim() } finally { out.deallocate() }
    }

    private companion object {
        val TESSDATA = arrayOf("/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata")
    }
}
