/*
 * Drives CameraActivity under Robolectric for the tests. start grants the camera permission, runs
 * the activity through setup and fires surfaceCreated on each SurfaceView in the preview
 * container, as a device would once the surface exists. The other helpers build inputs, such as a
 * share intent or a drawn picture saved to a file, and wait for output. waitUntil pumps the main
 * looper while recognition and translation run elsewhere, and waitForResult uses it to watch the
 * control button and the overlay or failure toast.
 */
package com.cylerex.translate

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import com.cylerex.translate.activity.CameraActivity
import com.photo.translation.R

import java.io.File

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of running the app, shared by the launcher and the tests.
 */
object Host {

    /**
     * Grants the camera, starts CameraActivity and lets the preview surface be created.
     */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<CameraActivity> {
        // Granted before the activity is built, so any permission check made during setup already
        // sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist when the container is looked up below.
        val controller = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
        val container = controller.get().findViewById<ViewGroup>(R.id.preview_container)
        (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<SurfaceView>().forEach {
            // Robolectric's fake holder only stores the callbacks added to it, so each one is
            // called here by hand.
            val holder = shadowOf(it).fakeSurfaceHolder
            holder.callbacks.forEach { callback -> callback.surfaceCreated(holder) }
        }
        return controller
    }

    /**
     * What a share sheet sends for a picture.
     */
    fun share(file: File): Intent =
        Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))

    /**
     * Idles the main looper until the condition holds; recognition and translation run on other
     * threads.
     */
    fun waitUntil(seconds: Int = 60, condition: () -> Boolean) {
        // Multiplied as Long so large waits cannot overflow Int; the default 60 gives a deadline
        // 60000 ms on.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            // The condition is tested before the deadline, so a condition already true returns at
            // once even with seconds = 0; otherwise this throws IllegalStateException "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the queued main-thread tasks, such as result callbacks posted back from the
            // worker threads; the sleep then gives those threads time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Until the run has ended: the control is locked while translating, and the result shows
     * the overlay or the failure toast.
     */
    fun waitForResult(view: View) = waitUntil {
        // A clickable control alone is not enough, since it is also clickable before any run; one
        // of the two result views must be shown too.
        view.findViewById<View>(R.id.btn_control).isClickable &&
            (view.findViewById<View>(R.id.overlay).isShown || view.findViewById<View>(R.id.fail_toast).isShown)
    }

    /**
     * Black lines of text on white, far enough apart to be recognised as separate blocks.
     */
    fun picture(vararg lines: String): Bitmap {
        // Each line gets a 180 px band, so two lines make a 640×360 picture.
        val bitmap = Bitmap.createBitmap(640, 180 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 44f }
        // Baselines fall at 100, 280, 460…, each 80 px down its own band with 44 px text, leaving
        // wide white gaps between lines.
        lines.forEachIndexed { index, line -> canvas.drawText(line, 40f, 100f + 180 * index, paint) }
        return bitmap
    }

    fun save(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File {
        // The quality of 95 only matters for lossy formats; PNG ignores it.
        file.outputStream().use { bitmap.compress(format, 95, it) }
        return file
    }

    /**
     * The view must already be laid out: a width or height of 0 makes createBitmap throw.
     */
    fun screenshot(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
