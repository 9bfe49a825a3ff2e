// Stand-in replacement of ML Kit text recognition, handing the work to Tesseract: recognizer factory.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** Entry point that creates text recognizers. */
object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer(options)
}
