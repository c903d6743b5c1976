package com.cylerex.translate.camera

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.cylerex.translate.activity.CameraActivity
import com.photo.translation.R

/**
 * The round capture button: a white-ringed disc in the style's colour, with a word for its state.
 */
class ControlButton(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setState(STATE_CAMERA)
    }

    fun setStyle(style: CameraActivity.Style) {
        val color = when (style) {
            CameraActivity.Style.V3 -> R.color.camera_tool_bg
            CameraActivity.Style.V4 -> R.color.camera_tool_bg_v4
        }
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(context, color))
            setStroke((3 * resources.displayMetrics.density).toInt(), Color.WHITE)
        }
    }

    fun setState(state: Int) {
        setText(if (state == STATE_RESULT) R.string.retake else R.string.capture)
    }

    fun getCameraState() = STATE_CAMERA

    fun getResultState() = STATE_RESULT

    /**
     * Pulses the opacity until the view's animation is cancelled.
     */
    fun getTranslatingAnimation(): Animation = AlphaAnimation(1f, 0.3f).apply {
        duration = 500
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }

    private companion object {
        const val STATE_CAMERA = 0
        const val STATE_RESULT = 1
    }
}
