/*
 * Mutable pairing of the bitmap to draw on with per-block colors.
 */
package app.render.model

import android.graphics.Bitmap

data class RenderSource(
    var bitmap: Bitmap?,
    var colors: IntArray
)
