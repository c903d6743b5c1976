package app.ocr

import android.content.Context

import app.render.pipeline.BitmapPipeline
import app.render.pipeline.GlidePipeline
import app.translate.ColorExtractor

object OcrEngineProvider {
    fun create(context: Context, analyzer: ColorExtractor): BitmapPipeline = GlidePipeline(context, analyzer)
}
