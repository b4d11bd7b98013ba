// Stand-in for CameraX's ImageAnalysis and ImageAnalysisConfig (androidx.camera.core, CameraX 1.0.0 alpha), which no
// registry serves: only the members this app calls.
package androidx.camera.core

import java.util.concurrent.Executor

/** Hands the camera's frames, while bound and started, to an [Analyzer] on its executor. */
class ImageAnalysis(config: ImageAnalysisConfig) : UseCase(config.targetRotation) {

    interface Analyzer {
        /** [image]: the frame, valid during the call; [rotationDegrees]: how far to turn it to see it upright. */
        fun analyze(image: ImageProxy?, rotationDegrees: Int)
    }

    @Volatile
    internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = Pair(executor, analyzer)
    }
}

class ImageAnalysisConfig private constructor(internal val targetRotation: Int) {
    class Builder {
        private var targetRotation = android.view.Surface.ROTATION_0

        fun setTargetRotation(rotation: Int): Builder {
            targetRotation = rotation
            return this
        }

        fun build(): ImageAnalysisConfig = ImageAnalysisConfig(targetRotation)
    }
}
