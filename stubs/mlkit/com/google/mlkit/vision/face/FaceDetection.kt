// Stand-in replacement of ML Kit face detection, handing the work to OpenCV: detector factory.
package com.google.mlkit.vision.face

/** Entry point that creates face detectors. */
object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
