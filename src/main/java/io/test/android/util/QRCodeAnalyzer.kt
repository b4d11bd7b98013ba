/*
 * Runs QR-only barcode detection on camera frames one at a time. A frame that arrives while a
 * detection is pending is dropped, and whichever listener the detection task fires clears the busy
 * flag. Results, possibly an empty list, go to the constructor callback. Failures are logged to
 * Firebase Analytics, injected through Koin, as a "QRCodeAnalyzer" event.
 */
package io.test.android.util

import android.os.Bundle
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import io.test.android.data.Constants
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.atomic.AtomicBoolean

class QRCodeAnalyzer (private val onQRCodesDetected: (qrCodes: List<FirebaseVisionBarcode>) -> Unit): ImageAnalysis.Analyzer,
    KoinComponent {

    /**
     * True from the start of a detection until its success or failure listener runs.
     */
    private var isAnalyzing = AtomicBoolean(false)

    private val firebaseAnalytics: FirebaseAnalytics by inject()

    override fun analyze(image: ImageProxy?, rotationDegrees: Int) {

        if (isAnalyzing.get()) {
            return
        }
        // Set before the asynchronous detection starts, so frames delivered in the meantime return
        // early at the check above.
        isAnalyzing.set(true)

        val options = FirebaseVisionBarcodeDetectorOptions.Builder()
            .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
            .build()
        val detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options)
        // CameraX reports rotation in degrees, while Firebase takes its own rotation constants.
        val rotation = rotationDegreesToFirebaseRotation(rotationDegrees)
        val firebaseVisionImage = FirebaseVisionImage.fromMediaImage(image!!.image!!, rotation)

        detector.detectInImage(firebaseVisionImage)
            .addOnSuccessListener { qrCodes ->
                isAnalyzing.set(false)
                onQRCodesDetected(qrCodes)
            }
            .addOnFailureListener {
                isAnalyzing.set(false)
                val bundle = Bundle()
                // The exception's toString text is stored under the Constants.EVENT_ERROR key.
                bundle.putString(Constants.EVENT_ERROR, it.toString())
                firebaseAnalytics.logEvent("QRCodeAnalyzer", bundle)
            }
    }

    private fun rotationDegreesToFirebaseRotation(rotationDegrees: Int): Int {
        // Only 0, 90, 180 and 270 are mapped; any other angle throws IllegalArgumentException.
        return when (rotationDegrees) {
            0 -> {
                FirebaseVisionImageMetadata.ROTATION_0
            }
            90 -> {
                FirebaseVisionImageMetadata.ROTATION_90
            }
            180 -> {
                FirebaseVisionImageMetadata.ROTATION_180
            }
            270 -> {
                FirebaseVisionImageMetadata.ROTATION_270
            }
            else -> {
                throw IllegalArgumentException("Not Supported!")
            }
        }
    }
}
