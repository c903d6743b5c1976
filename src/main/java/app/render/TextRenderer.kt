/*
 * Draws each translated string over its OCR block directly on the source bitmap, changing that
 * bitmap in place. For every block it paints a white rectangle. It then finds the largest text
 * size, starting at 16 sp, at which a wrapping StaticLayout fits the block height, and draws the
 * text at the block's top-left corner. It returns the same bitmap object, or null when the source
 * has none.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue

import app.frame.FrameMetadata
import app.render.model.RenderSource
import app.translate.Renderer

import com.cylerex.translate.ocr.result.OcrResult

class TextRenderer (
    private val context: Context
): Renderer {

    /**
     * Reused for every block and every call, so its color and text size are set again for each
     * block before any layout is built.
     */
    private val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val paint: Paint = Paint()
    override fun render(
        renderSource: RenderSource,
        frameMetadata: FrameMetadata,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap? = renderSource.bitmap?.let { bitmap ->
        val canvas = Canvas(bitmap)
        // Blocks and translations are paired by position, so transResult needs at least as many
        // entries as there are blocks.
        ocrResult.blocks.forEachIndexed { index, block ->
            textPaint.color = Color.BLACK
            val rect = block.rect
            paint.color = Color.WHITE
            canvas.drawRect(rect, paint)
            // shrink the text size until the translated text fits into the block
            var textSizeSp = 16
            val transText = transResult[index]
            textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat(), context.resources.displayMetrics)
            var textLayout = StaticLayout(transText, textPaint, rect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
            // Steps down 1 sp at a time: a layout 60 px tall in a 40 px block keeps shrinking from
            // 16 sp until it fits, and the 4 sp floor ends the loop even if the text still
            // overflows.
            while (textLayout.height > rect.height() && textSizeSp > 4) {
                textSizeSp--
                textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat(), context.resources.displayMetrics)
                textLayout = StaticLayout(transText, textPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
            }
            textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat(), context.resources.displayMetrics)
            // The drawn layout uses the HTML-parsed text at the size found above, while the
            // fitting loop measured the raw string.
            textLayout = StaticLayout(Html.fromHtml(transResult[index]),
                textPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
            canvas.save()
            // StaticLayout draws from the canvas origin, so the canvas is moved to the block
            // corner and restored for the next block.
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            textLayout.draw(canvas)
            canvas.restore()
        }
        renderSource.bitmap
    }
}
