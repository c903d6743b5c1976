/*
 * Two-step contract: prepareSource builds a RenderSource from a bitmap, then renderTranslated
 * draws the translations onto it.
 */
package app.render.pipeline

import android.graphics.Bitmap

import app.render.model.RenderSource
import app.translate.Translator

interface BitmapPipeline {

    fun renderTranslated(
        renderSource: RenderSource,
        transResult: List<String>,
        translator: Translator
    ): Bitmap?

    fun prepareSource(bitmap: Bitmap, translator: Translator): RenderSource
}
