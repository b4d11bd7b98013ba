// Stand-in for CameraX's ImageProxy (androidx.camera.core, CameraX 1.0.0 alpha), which no registry serves: only the
// members this app calls.
package androidx.camera.core

import android.media.Image

interface ImageProxy {
    /** The frame as an android.media.Image (YUV_420_888). */
    val image: Image?
}
