// Stand-in for Firebase ML Kit vision's FirebaseVisionBarcodeDetector (com.google.firebase.ml.vision.barcode), which no
// registry serves: only the members this app calls. The decoding is ZXing core's.
package com.google.firebase.ml.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class FirebaseVisionBarcodeDetector internal constructor(options: FirebaseVisionBarcodeDetectorOptions) {

    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to options.barcodeFormats.map { zxingFormat(it) },
        DecodeHintType.TRY_HARDER to true
    )

    /** Finds the barcodes in [image]: the task succeeds with them (an empty list when there is none) or fails with the error. */
    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionBarcode>> {
        return try {
            val source = PlanarYUVLuminanceSource(
                image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
            )
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
            } catch (notFound: NotFoundException) {
                emptyArray()
            }
            Tasks.forResult(results.map { FirebaseVisionBarcode(it.text) })
        } catch (exception: Exception) {
            Tasks.forException(exception)
        }
    }

    /**
     * Only QR codes are read here: a detector built for any other format throws, unlike ML Kit,
     * which reads many formats.
     */
    private fun zxingFormat(format: Int): BarcodeFormat = when (format) {
        FirebaseVisionBarcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
        else -> throw IllegalArgumentException("Unsupported barcode format: $format")
    }
}
