/*
 * Tests the image rules beneath the translate jobs without an activity. It runs the OCR pipeline's
 * prepareSource and renderTranslated on a half-red, half-blue picture, TextRenderer drawing into a
 * block, and TranslationServer's error answers. A fake Translator returns fixed blocks of text x
 * at given rectangles, together with the metadata here, so the pipeline runs without recognition.
 * The server test reads its address from the app's resources.
 */
package com.cylerex.translate

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import app.frame.FrameMetadata
import app.ocr.OcrEngineProvider
import app.render.TextRenderer
import app.render.model.RenderSource
import app.render.model.TransParams
import app.translate.TranslationServer
import app.translate.Translator

import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.ocr.result.OcrResult
import com.photo.translation.R

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import options.Facing
import options.ImageFormat

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the translate jobs rest on: rotation there and back, colour sampling, text shrinking
 * to fit its block, and the translation server's error answers.
 */
@RunWith(RobolectricTestRunner::class)
class RenderRulesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Sized for the 60×40 picture below; the 90 is the turn that gives the upright 40×60 size
     * asserted later.
     */
    private val metadata = FrameMetadata(60, 40, 90, Facing.BACK, ImageFormat.JPEG)

    /**
     * setParams is ignored, and translate returns the same fixed blocks for any bitmap.
     */
    private fun translator(vararg rects: Rect) = object : Translator {
        private val result = OcrResult(rects.map { OcrResult.Block("x", it) })
        override suspend fun translate(bitmap: Bitmap) = result
        override fun getOcrResult() = result
        override fun getMetadata() = metadata
        override fun setParams(params: TransParams) {}
    }

    @Test
    fun pictureIsTurnedUprightSampledAndTurnedBack() {
        // Left half red, right half blue. Turned 90° clockwise, the bottom corners come to the left edge.
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            Canvas(this).drawRect(30f, 0f, 60f, 40f, Paint().apply { color = Color.BLUE })
        }
        // Rectangles are in upright 40×60 coordinates. Turning clockwise sends (x, y) to (39 − y,
        // x), so original (2, 37) lands at (2, 2) in the first block and (57, 37) at (2, 57) in
        // the second; hence red, then blue.
        val translator = translator(Rect(0, 0, 5, 5), Rect(0, 55, 5, 60))
        val pipeline = OcrEngineProvider.create(context, PhotoAnalyzer(context))
        // Glide's get() must not run on the main thread.
        val (size, colors, result) = runBlocking(Dispatchers.IO) {
            val source = pipeline.prepareSource(bitmap, translator)
            Triple(source.bitmap!!.width to source.bitmap!!.height, source.colors,
                pipeline.renderTranslated(source, listOf("", ""), translator)!!)
        }
        assertEquals(40 to 60, size)
        assertArrayEquals(intArrayOf(Color.RED, Color.BLUE), colors)
        assertEquals(60 to 40, result.width to result.height)
        // Each block is painted white where it stands in the original picture; the rest is kept.
        assertEquals(listOf(Color.WHITE, Color.WHITE, Color.RED, Color.BLUE),
            listOf(result.getPixel(2, 37), result.getPixel(57, 37), result.getPixel(10, 10), result.getPixel(50, 10)))
        // The input bitmap is left untouched; the fills go to the returned picture.
        assertEquals(Color.RED, bitmap.getPixel(2, 37))
    }

    @Test
    fun textShrinksToFitItsBlockDownToAFloor() {
        // A 100×30 block at (10, 10).
        val block = Rect(10, 10, 110, 40)
        fun inkBelowBlock(text: String): Boolean {
            val bitmap = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            TextRenderer(context).render(RenderSource(bitmap, intArrayOf(0)), metadata, OcrResult(listOf(OcrResult.Block("x", block))), listOf(text))
            // Some ink must land on the row 5 px inside the top of the block, so the text is drawn
            // from its top.
            assertTrue((block.left until block.right).any { x -> bitmap.getPixel(x, block.top + 5) != Color.WHITE })
            // True when any pixel below the block's bottom edge is not white, meaning the text
            // spilled out.
            return (block.bottom + 1 until 200).any { y -> (0 until 120).any { x -> bitmap.getPixel(x, y) != Color.WHITE } }
        }
        // At 16sp this wraps to four lines, more than the block holds.
        assertEquals(false, inkBelowBlock("The quick brown fox jumps over the lazy dog"))
        // Twelve repeats cannot fit even at the smallest allowed size, so the text runs below the
        // block.
        assertEquals(true, inkBelowBlock("The quick brown fox jumps over the lazy dog ".repeat(12)))
    }

    @Test
    fun serverErrorsFailTheRun() {
        TranslationServer.address = context.getString(R.string.translation_server)
        // The server's refusal of a pair arrives as IllegalStateException carrying the server's
        // own message.
        val missingPair = assertThrows(IllegalStateException::class.java) { TranslationServer.translate("Hello", "en", "fr") }
        assertEquals("That pair is not installed", missingPair.message)
        // Nothing is expected to listen on port 1, so the connection fails as IOException.
        TranslationServer.address = "http://localhost:1"
        assertThrows(IOException::class.java) { TranslationServer.translate("Hello", "en", "es") }
    }
}
