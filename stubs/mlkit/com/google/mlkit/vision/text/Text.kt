// Stand-in replacement of ML Kit text recognition, handing the work to Tesseract: the recognised text.
package com.google.mlkit.vision.text

/** All text found in the image, lines separated by newlines. */
class Text(val text: String)
