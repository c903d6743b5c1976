package app.translate

import android.graphics.Bitmap

import app.frame.FrameMetadata
import app.render.model.TransParams

import com.cylerex.translate.ocr.datasource.CompleteResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * The steps of one run, as CameraFragment chains them: onStart, load, translate, catch.
 */
fun OcrViewModel.onStartFlow(
    source: String,
    metadata: FrameMetadata
): suspend FlowCollector<Result<CompleteResult>>.() -> Unit = {
    checkNotNull(translator).setParams(TransParams(metadata, source))
}

fun OcrViewModel.loadBitmapFlow(
    bitmap: Bitmap,
    result: CompleteResult
): suspend FlowCollector<CompleteResult>.() -> Unit = {
    emit(recognize(bitmap, result))
}

/**
 * Translates each block's text through the translation server and renders the translations.
 */
fun OcrViewModel.translateFlow(
    source: String,
    target: String,
    bitmap: Bitmap
): suspend (CompleteResult) -> Flow<Result<CompleteResult>> = { result ->
    flow {
        result.transResult = checkNotNull(result.ocrResult).blocks.map {
            TranslationServer.translate(it.text, source, target)
        }
        result.renderResult = pipeline.renderTranslated(
            checkNotNull(result.renderSource), result.transResult, checkNotNull(translator)
        )
        emit(Result.success(result))
    }
}

fun catchFlow(): suspend FlowCollector<Result<CompleteResult>>.(Throwable) -> Unit = {
    emit(Result.failure(it))
}

/**
 * A re-run on the picture already shown: the translator keeps its metadata and takes the new
 * source language.
 */
fun OcrViewModel.recognizeStartFlow(result: CompleteResult): suspend FlowCollector<CompleteResult>.() -> Unit = {
    emit(result)
}

fun OcrViewModel.recognizeTranslateFlow(
    source: String,
    target: String,
    bitmap: Bitmap
): suspend (CompleteResult) -> Flow<Result<CompleteResult>> = { result ->
    val translator = checkNotNull(translator)
    translator.setParams(TransParams(checkNotNull(translator.getMetadata()), source))
    translateFlow(source, target, bitmap)(recognize(bitmap, result))
}

fun recognizeCatchFlow() = catchFlow()

private suspend fun OcrViewModel.recognize(bitmap: Bitmap, result: CompleteResult): CompleteResult {
    val translator = checkNotNull(translator)
    result.ocrResult = translator.translate(bitmap)
    result.renderSource = pipeline.prepareSource(bitmap, translator)
    return result
}
