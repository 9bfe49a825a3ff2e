// Stand-in replacement of ML Kit's InputImage (vision-common needs ML Kit's runtime on a device): the image that the face and text stand-ins read.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** A bitmap handed to a detector, with its rotation (the stand-ins read it as decoded). */
class InputImage private constructor(val bitmapInternal: Bitmap?, val rotationDegrees: Int) {
    /**
     * Only fromBitmap exists; ML Kit offers further factories.
     */
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
