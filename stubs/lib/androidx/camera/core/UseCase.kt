// Stand-in for CameraX's UseCase (androidx.camera.core, CameraX 1.0.0 alpha), which no registry serves: only the members
// this app calls.
package androidx.camera.core

import android.view.Surface

/** Something the camera does while bound to a lifecycle; [targetRotation] is a Surface.ROTATION_ value. */
abstract class UseCase internal constructor(internal val targetRotation: Int) {

    /** Degrees to turn the camera's frames by to see them upright on a display turned by [targetRotation]. */
    internal fun rotationDegrees(): Int {
        val displayDegrees = when (targetRotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return (FileCamera.SENSOR_ORIENTATION - displayDegrees + 360) % 360
    }
}
