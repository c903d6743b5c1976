package com.cylerex.translate.ocr.result

import android.graphics.Rect

/**
 * The recognised text blocks, each with its box in the upright picture.
 */
data class OcrResult(val blocks: List<Block>) {
    data class Block(val text: String, val rect: Rect)
}
