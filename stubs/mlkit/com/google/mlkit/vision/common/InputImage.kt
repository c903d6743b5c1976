// Stand-in for ML Kit's on-device text recognition (its native engine can't load on the JVM host);
// the work goes to Debian's tesseract.

package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        /**
         * Any rotation passes; ML Kit allows only right angles.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
