// Stand-in for Firebase ML Kit vision's FirebaseVisionBarcodeDetectorOptions (com.google.firebase.ml.vision.barcode),
// which no registry serves: only the members this app calls.
package com.google.firebase.ml.vision.barcode

class FirebaseVisionBarcodeDetectorOptions private constructor(internal val barcodeFormats: Set<Int>) {

    class Builder {
        private var barcodeFormats: Set<Int> = emptySet()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            barcodeFormats = setOf(format) + moreFormats.toSet()
            return this
        }

        fun build(): FirebaseVisionBarcodeDetectorOptions = FirebaseVisionBarcodeDetectorOptions(barcodeFormats)
    }
}
