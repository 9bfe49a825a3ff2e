// Stand-in replacement of ML Kit face detection, handing the work to OpenCV: detector options.
package com.google.mlkit.vision.face

/** Detector settings; only the minimum face size (a fraction of the image width) affects detection. */
class FaceDetectorOptions private constructor(val minFaceSize: Float) {

    /** Builds options; the mode setters are accepted and ignored, as the cascade has one mode. */
    class Builder {
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
    }
}
