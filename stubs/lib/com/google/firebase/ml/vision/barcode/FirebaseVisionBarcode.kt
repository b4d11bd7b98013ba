// Stand-in for Firebase ML Kit vision's FirebaseVisionBarcode (com.google.firebase.ml.vision.barcode), which no registry
// serves: only the members this app calls.
package com.google.firebase.ml.vision.barcode

/** A barcode found in an image: [rawValue] is the text it encodes. */
class FirebaseVisionBarcode internal constructor(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
