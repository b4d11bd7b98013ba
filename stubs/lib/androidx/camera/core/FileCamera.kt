// Stand-in for the device camera behind CameraX (androidx.camera.core, CameraX 1.0.0 alpha), which no registry serves:
// the camera sees the picture in a file (PNG, JPEG...) and gives it as YUV_420_888 frames.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import javax.imageio.ImageIO

/** The picture in [file], read once, as the planes of a YUV_420_888 frame (Y full size, U and V at half width and height). */
internal class FileCamera(file: File) {
    val width: Int
    val height: Int
    private val chromaWidth: Int
    private val y: ByteArray
    private val u: ByteArray
    private val v: ByteArray

    init {
        val picture = ImageIO.read(file) ?: throw IOException("$file is not a picture")
        width = picture.width
        height = picture.height
        chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        y = ByteArray(width * height)
        u = ByteArray(chromaWidth * chromaHeight)
        v = ByteArray(chromaWidth * chromaHeight)
        for (row in 0 until height) {
            for (column in 0 until width) {
                val rgb = picture.getRGB(column, row)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                y[row * width + column] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
                if (row % 2 == 0 && column % 2 == 0) {
                    val chroma = (row / 2) * chromaWidth + column / 2
                    u[chroma] = ((-169 * r - 331 * g + 500 * b) / 1000 + 128).coerceIn(0, 255).toByte()
                    v[chroma] = ((500 * r - 419 * g - 81 * b) / 1000 + 128).coerceIn(0, 255).toByte()
                }
            }
        }
    }

    fun frame(timestamp: Long): Image = Frame(timestamp)

    private inner class Frame(private val frameTimestamp: Long) : Image() {
        private val framePlanes = arrayOf<Plane>(
            FramePlane(ByteBuffer.wrap(y).asReadOnlyBuffer(), this@FileCamera.width),
            FramePlane(ByteBuffer.wrap(u).asReadOnlyBuffer(), chromaWidth),
            FramePlane(ByteBuffer.wrap(v).asReadOnlyBuffer(), chromaWidth)
        )

        override fun getFormat(): Int = ImageFormat.YUV_420_888
        override fun getWidth(): Int = this@FileCamera.width
        override fun getHeight(): Int = this@FileCamera.height
        override fun getTimestamp(): Long = frameTimestamp
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getPlanes(): Array<Plane> = framePlanes
        override fun close() {}
    }

    private class FramePlane(private val bytes: ByteBuffer, private val bytesPerRow: Int) : Image.Plane() {
        override fun getRowStride(): Int = bytesPerRow
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = bytes
    }

    companion object {
        /** The camera's frames are upright on a display in its natural orientation. */
        const val SENSOR_ORIENTATION = 0
    }
}

internal class FrameProxy(override val image: Image?) : ImageProxy
