package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap

import app.render.model.RenderSource

import com.cylerex.translate.ocr.result.OcrResult

/**
 * What one run produced; the flows fill it step by step.
 */
class CompleteResult(
    var ocrResult: OcrResult? = null,
    var transResult: List<String> = emptyList(),
    var renderSource: RenderSource? = null,
    var renderResult: Bitmap? = null
)
