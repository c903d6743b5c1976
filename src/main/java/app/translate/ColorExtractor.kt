package app.translate

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Samples colours from the bitmap given to setBitmap, one for each rect.
 */
interface ColorExtractor {
    fun setBitmap(bitmap: Bitmap)
    fun extractColors(rects: Array<Rect>): IntArray
    fun getRenderer(): Renderer
}
