// Stand-in for Firebase ML Kit vision (com.google.firebase.ml.vision, firebase-ml-vision), which no registry serves:
// only the members this app calls. Barcodes are decoded with ZXing core.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions

class FirebaseVision private constructor() {

    fun getVisionBarcodeDetector(options: FirebaseVisionBarcodeDetectorOptions): FirebaseVisionBarcodeDetector =
        FirebaseVisionBarcodeDetector(options)

    companion object {
        private val instance = FirebaseVision()

        // Works without a FirebaseApp here, unlike ML Kit, which throws without one.
        @JvmStatic
        fun getInstance(): FirebaseVision = instance
    }
}
