package app.render.transform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

/**
 * Turns the bitmap clockwise by degrees into a new mutable bitmap, even at 0, so that drawing
 * on the result leaves the source as it is. equals stays identity: a result drawn on and
 * recycled must never come back from Glide's memory cache.
 */
class RotateTransform(private val degrees: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val matrix = Matrix().apply { setRotate(degrees.toFloat()) }
        val bounds = RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat())
        matrix.mapRect(bounds)
        matrix.postTranslate(-bounds.left, -bounds.top)
        val result = pool.get(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(toTransform, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("RotateTransform$degrees".toByteArray())
    }
}
