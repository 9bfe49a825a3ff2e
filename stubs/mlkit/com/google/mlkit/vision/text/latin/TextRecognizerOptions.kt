// Stand-in replacement of ML Kit text recognition, handing the work to Tesseract: recognizer options.
package com.google.mlkit.vision.text.latin

/** Latin-script recognition, read with Tesseract's English model. */
class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
