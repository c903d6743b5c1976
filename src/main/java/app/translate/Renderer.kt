/*
 * Contract for drawing translated strings onto a RenderSource bitmap at the OCR block positions,
 * returning the bitmap or null.
 */
package app.translate

import android.graphics.Bitmap

import app.frame.FrameMetadata
import app.render.model.RenderSource

import com.cylerex.translate.ocr.result.OcrResult

interface Renderer {
    fun render(
        renderSource: RenderSource,
        frameMetadata: FrameMetadata,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap?
}
