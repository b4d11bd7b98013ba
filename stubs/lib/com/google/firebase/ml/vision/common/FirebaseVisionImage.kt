// Stand-in for Firebase ML Kit vision's FirebaseVisionImage (com.google.firebase.ml.vision.common), which no registry
// serves: only the members this app calls.
package com.google.firebase.ml.vision.common

import android.graphics.ImageFormat
import android.media.Image

/** The luminance (grey levels, one byte per pixel, row after row) of a picture [width] by [height]. */
class FirebaseVisionImage private constructor(
    internal val luminance: ByteArray,
    internal val width: Int,
    internal val height: Int
) {
    companion object {
        /**
         * Copies the luminance (Y plane) of a YUV_420_888 [image]. The [rotation] (a FirebaseVisionImageMetadata
         * ROTATION_ value) only turns the picture upright, which barcode decoding does not need.
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotation: Int): FirebaseVisionImage {
            require(image.format == ImageFormat.YUV_420_888) { "Only YUV_420_888 images are supported" }
            require(rotation in FirebaseVisionImageMetadata.ROTATION_0..FirebaseVisionImageMetadata.ROTATION_270) {
                "Invalid rotation: $rotation"
            }
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val width = image.width
            val height = image.height
            val luminance = ByteArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    luminance[y * width + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
                }
            }
            return FirebaseVisionImage(luminance, width, height)
        }
    }
}
