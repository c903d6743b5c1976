/*
 * Contract for running OCR on a bitmap, with nullable accessors for the OCR result and frame
 * metadata and a params setter.
 */
package app.translate

import android.graphics.Bitmap

import app.frame.FrameMetadata
import app.render.model.TransParams

import com.cylerex.translate.ocr.result.OcrResult

interface Translator {
    suspend fun translate(bitmap: Bitmap): OcrResult?
    fun getOcrResult(): OcrResult?
    fun getMetadata(): FrameMetadata?
    fun setParams(params: TransParams)
}
