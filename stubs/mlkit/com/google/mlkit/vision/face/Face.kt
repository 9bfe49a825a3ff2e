// Stand-in replacement of ML Kit face detection, handing the work to OpenCV: one detected face.
package com.google.mlkit.vision.face

import android.graphics.Rect

/** A face found in the image, with its bounding box in image pixels. */
class Face(val boundingBox: Rect)
