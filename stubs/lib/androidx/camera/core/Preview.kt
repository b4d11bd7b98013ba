// Stand-in for CameraX's Preview and PreviewConfig (androidx.camera.core, CameraX 1.0.0 alpha), which no registry
// serves: only the members this app calls. The stand-in camera has no picture stream for a screen: a bound Preview
// shows nothing.
package androidx.camera.core

class Preview(config: PreviewConfig) : UseCase(config.targetRotation)

class PreviewConfig private constructor(internal val targetRotation: Int) {
    class Builder {
        private var targetRotation = android.view.Surface.ROTATION_0

        fun setTargetRotation(rotation: Int): Builder {
            targetRotation = rotation
            return this
        }

        fun build(): PreviewConfig = PreviewConfig(targetRotation)
    }
}
