package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect

import app.render.TextRenderer
import app.translate.ColorExtractor
import app.translate.Renderer

class PhotoAnalyzer(private val context: Context) : ColorExtractor {

    private var bitmap: Bitmap? = null

    override fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    /**
     * The colour at each rect's top-left corner, the background around the text, with the
     * corner clamped into the bitmap.
     */
    override fun extractColors(rects: Array<Rect>): IntArray {
        val bitmap = checkNotNull(bitmap)
        return IntArray(rects.size) {
            bitmap.getPixel(rects[it].left.coerceIn(0, bitmap.width - 1), rects[it].top.coerceIn(0, bitmap.height - 1))
        }
    }

    override fun getRenderer(): Renderer = TextRenderer(context)
}
