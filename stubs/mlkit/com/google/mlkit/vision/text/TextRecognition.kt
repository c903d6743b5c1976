// Stand-in for ML Kit's on-device text recognition (its native engine can't load on the JVM host);
// the work goes to Debian's tesseract.

package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    /**
     * The options are ignored; ML Kit configures its client from them.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
