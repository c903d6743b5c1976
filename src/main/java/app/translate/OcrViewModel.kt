/*
 * Holds the current Translator, which callers assign, and builds the BitmapPipeline once per
 * ViewModel from a PhotoAnalyzer through OcrEngineProvider.
 */
package app.translate

import android.content.Context

import androidx.lifecycle.ViewModel

import app.ocr.OcrEngineProvider
import app.render.pipeline.BitmapPipeline

import com.cylerex.translate.ocr.PhotoAnalyzer

class OcrViewModel(private val context: Context): ViewModel() {

    var translator: Translator? = null

    val pipeline: BitmapPipeline = run {
        val analyzer = PhotoAnalyzer(context)
        OcrEngineProvider.create(context, analyzer)
    }
}
