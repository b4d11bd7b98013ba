// Stand-in for Firebase ML Kit vision's FirebaseVisionImageMetadata (com.google.firebase.ml.vision.common), which no
// registry serves: only the members this app calls.
package com.google.firebase.ml.vision.common

class FirebaseVisionImageMetadata private constructor() {
    companion object {
        const val ROTATION_0 = 0
        const val ROTATION_90 = 1
        const val ROTATION_180 = 2
        const val ROTATION_270 = 3
    }
}
