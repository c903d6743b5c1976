// Stand-in for ML Kit's on-device text recognition (its native engine can't load on the JVM host);
// the work goes to Debian's tesseract.

package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    /**
     * ML Kit's blocks also carry lines and corner points.
     */
    class TextBlock(val text: String, val boundingBox: Rect?)
}
