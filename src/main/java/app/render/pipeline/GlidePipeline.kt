/*
 * Rotates the input frame by its metadata angle and extracts colors for each OCR block, then later
 * draws the translations and rotates the result back, using Glide with a blocking submit().get().
 * prepareSource must run first, because it builds the RenderSource that renderTranslated draws
 * into. Both methods read the metadata and the OCR result from the same Translator.
 */
package app.render.pipeline

import android.content.Context
import android.graphics.Bitmap

import app.render.model.RenderSource
import app.render.transform.RotateTransform
import app.translate.ColorExtractor
import app.translate.Translator

import com.bumptech.glide.Glide

class GlidePipeline(
    private val context: Context,
    private val colorExtractor: ColorExtractor
): BitmapPipeline {
    override fun prepareSource(bitmap: Bitmap, translator: Translator): RenderSource {
        // Throws if the translator has no metadata yet, whereas renderTranslated returns null in
        // that case.
        val metaData = translator.getMetadata()!!
        val rotation = metaData.rotationDegrees
        val targetBitmap = Glide.with(context)
            .asBitmap()
            .load(bitmap)
            .transform(RotateTransform(rotation))
            .submit().get()
        colorExtractor.setBitmap(targetBitmap)
        val rects = checkNotNull(translator.getOcrResult()).blocks.map { it.rect }.toTypedArray()
        return RenderSource(targetBitmap, colorExtractor.extractColors(rects))
    }

    override fun renderTranslated(
        renderSource: RenderSource,
        transResult: List<String>,
        translator: Translator
    ): Bitmap? {
        val renderer = colorExtractor.getRenderer()
        val metaData = translator.getMetadata() ?: return null
        val ocrResult = translator.getOcrResult() ?: return null
        // render translate result to bitmap
        val transBitmap = renderer.render(renderSource, metaData, ocrResult, transResult)
        val rotation = translator.getMetadata()?.rotationDegrees ?: return null
        return Glide.with(context)
            .asBitmap()
            .load(transBitmap ?: return null)
            .transform(RotateTransform(-rotation))
            .submit().get().also { transBitmap?.recycle() }
    }

}
