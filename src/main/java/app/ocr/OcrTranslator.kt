package app.ocr

import android.graphics.Bitmap
import android.graphics.Rect

import app.frame.FrameMetadata
import app.render.model.TransParams
import app.translate.Translator

import com.cylerex.translate.ocr.result.OcrResult
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import kotlinx.coroutines.tasks.await

/**
 * Recognises the text of a picture with ML Kit, turned by the metadata's rotation.
 */
class OcrTranslator : Translator {

    private var params: TransParams? = null
    private var ocrResult: OcrResult? = null
    private val recognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    override suspend fun translate(bitmap: Bitmap): OcrResult? {
        val image = InputImage.fromBitmap(bitmap, getMetadata()?.rotationDegrees ?: 0)
        val text = recognizer.process(image).await()
        ocrResult = OcrResult(text.textBlocks.map { OcrResult.Block(it.text, it.boundingBox ?: Rect()) })
        return ocrResult
    }

    override fun getOcrResult(): OcrResult? = ocrResult

    override fun getMetadata(): FrameMetadata? = params?.metaData

    override fun setParams(params: TransParams) {
        this.params = params
    }
}
