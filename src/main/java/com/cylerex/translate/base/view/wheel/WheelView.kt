package com.cylerex.translate.base.view.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import util.LanguageItem

import kotlin.math.roundToInt

/**
 * A wheel of language names, the selected one in the middle, larger and darker. A drag moves the
 * selection by one item per item height; the listener hears the change when the drag ends.
 */
class WheelView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val itemHeight = 40 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var items = emptyList<LanguageItem>()
    private var selected = 0
    private var listener: ((Int) -> Unit)? = null
    private var downY = 0f
    private var downPosition = 0

    val selectedItemPosition: Int get() = selected

    var isVibratorEnable = false

    fun setData(items: List<LanguageItem>) {
        this.items = items
        invalidate()
    }

    fun setSelectedItemPosition(position: Int) {
        selected = position
        invalidate()
    }

    fun setOnItemSelectedListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        items.forEachIndexed { index, item ->
            paint.textSize = (if (index == selected) 20 else 16) * density
            paint.color = if (index == selected) Color.BLACK else Color.GRAY
            val base = height / 2f - (paint.ascent() + paint.descent()) / 2
            canvas.drawText(item.name, width / 2f, base + (index - selected) * itemHeight, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Keeps the bottom sheet from taking the drag.
            parent.requestDisallowInterceptTouchEvent(true)
            downY = event.y
            downPosition = selected
            return true
        }
        val position = (downPosition + ((downY - event.y) / itemHeight).roundToInt())
            .coerceAtMost(items.lastIndex).coerceAtLeast(0)
        if (position != selected) {
            selected = position
            if (isVibratorEnable) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            invalidate()
        }
        if (event.action == MotionEvent.ACTION_UP && selected != downPosition) {
            listener?.invoke(selected)
        }
        return true
    }
}
