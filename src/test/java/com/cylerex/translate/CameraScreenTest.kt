@file:Suppress("DEPRECATION")

package com.cylerex.translate

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.Camera.Parameters.FLASH_MODE_OFF
import android.hardware.Camera.Parameters.FLASH_MODE_TORCH
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.stubs.ShadowImageCamera
import com.photo.translation.R

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The camera screen as the app joins it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageCamera::class])
class CameraScreenTest {

    private val words = File("target/camera-words.png").absoluteFile

    @Before
    fun picture() {
        ShadowImageCamera.image = Host.save(Host.picture("Good morning", "The green house"), words)
    }

    @Test
    fun startsTheCameraInEitherStyle() {
        val denied = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        assertTrue(Manifest.permission.CAMERA in shadowOf(denied).lastRequestedPermission.requestedPermissions)
        val v4 = Intent().putExtra("camera_style", CameraActivity.Style.V4)
        for ((name, intent, look) in listOf(
            Triple("v3", Intent(), listOf(R.color.camera_tool_bg, R.drawable.ic_back2, R.mipmap.arrow)),
            Triple("v4", v4, listOf(R.color.camera_tool_bg_v4, R.drawable.ic_cancel_v4, R.mipmap.ic_arrow_v4)),
        )) {
            val activity = Host.start(intent).get()
            assertTrue(activity.fragment is CameraFragment && shadowOf(activity.camera()).isPreviewing)
            val icons = listOf(R.id.iv_finish, R.id.iv_exchange)
                .map { shadowOf(activity.view<ImageView>(it).drawable).createdFromResId }
            val bottom = (activity.view<View>(R.id.bottom_control).background as ColorDrawable).color
            assertEquals(listOf(activity.getColor(look[0])) + look.drop(1), listOf(bottom) + icons)
            Host.save(Host.screenshot(activity.window.decorView), File("target/camera-$name.png"))
        }
    }

    @Test
    @Config(shadows = [ShadowBrokenCamera::class])
    fun cameraThatCannotOpenShowsTheAlert() = Host.start().get().alertFinishes()

    @Test
    fun failedPictureShowsTheAlert() {
        ShadowImageCamera.image = null
        val activity = Host.start().get()
        activity.view<View>(R.id.btn_control).performClick()
        activity.alertFinishes()
    }

    @Test
    fun torchIsOffWhileProcessing() {
        val controller = Host.start(english())
        val activity = controller.get()
        val torch = activity.view<CheckBox>(R.id.torch_selector)
        val flash = { activity.camera().parameters.flashMode }
        torch.performClick()
        assertEquals(FLASH_MODE_TORCH to true, flash() to torch.isChecked)
        activity.click(R.id.btn_control)
        assertEquals(FLASH_MODE_OFF to false, flash() to torch.isChecked)
        Host.waitForResult(activity.window.decorView)
        activity.click(R.id.btn_control)
        assertEquals(FLASH_MODE_TORCH to true, flash() to torch.isChecked)
        controller.pause()
        assertEquals(FLASH_MODE_OFF, flash())
    }

    @Test
    fun holdingThePreviewHidesTheTranslation() {
        val activity = Host.start(english()).get()
        activity.capture()
        val overlay = activity.view<View>(R.id.overlay)
        assertTrue(overlay.isShown)
        val preview = activity.view<View>(R.id.iv_preview)
        for ((action, shown) in listOf(MotionEvent.ACTION_DOWN to View.GONE, MotionEvent.ACTION_UP to View.VISIBLE)) {
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 100f, 0))
            assertEquals(shown, overlay.visibility)
        }
    }

    @Test
    fun backAndButtonsLeaveAResult() {
        val activity = Host.start(english()).get()
        val control = activity.view<TextView>(R.id.btn_control)
        val (overlay, gallery) = listOf(R.id.overlay, R.id.iv_select_image).map { activity.view<View>(it) }
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        for (leave in listOf(back, { activity.click(R.id.btn_control) }, { activity.click(R.id.iv_finish) })) {
            activity.capture()
            assertEquals(activity.getString(R.string.retake), control.text)
            leave()
            assertEquals(activity.getString(R.string.capture), control.text)
            assertEquals(View.GONE to View.VISIBLE, overlay.visibility to gallery.visibility)
            assertFalse(activity.isFinishing)
        }
        activity.click(R.id.iv_finish)
        assertTrue(activity.isFinishing)
        assertTrue(Host.start().get().apply { onBackPressedDispatcher.onBackPressed() }.isFinishing)
    }

    @Test
    fun v4AndScreenShotModeFinishFromAResult() {
        val v4 = Host.start(english().putExtra("camera_style", CameraActivity.Style.V4)).get()
        v4.capture()
        v4.click(R.id.iv_finish)
        assertTrue(v4.isFinishing)
        val shot = Host.start(english()).get()
        val fragment = shot.fragment as CameraFragment
        fragment.setScreenShotMode(true)
        fragment.setImageFromShot(Uri.fromFile(words))
        Host.waitForResult(shot.window.decorView)
        assertTrue(shot.view<View>(R.id.overlay).isShown)
        shot.onBackPressedDispatcher.onBackPressed()
        assertTrue(shot.isFinishing)
    }

    @Test
    fun errorsAreShownAndLogged() {
        val activity = Host.start(english().putExtra("camera_target_language", "fr")).get()
        shadowOf(activity.application).checkActivities(true)
        activity.click(R.id.iv_select_image)
        assertTrue(activity.shows(R.string.gallery_not_found))
        idle(2)
        assertFalse(activity.shows(R.string.gallery_not_found))
        activity.capture()
        val events = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertTrue(events.toString(), "PT_camera_recognize_failure {errorcode=recognize_fail}" in events)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (id in listOf(R.id.btn_control, R.id.iv_select_image)) {
            idle(5)
            assertFalse(activity.shows(R.string.network_unavailable))
            activity.click(id)
            idle(0)
            assertTrue(activity.shows(R.string.network_unavailable))
        }
        assertFalse(activity.shows(R.string.capture) || activity.shows(R.string.gallery_not_found))
    }

    /** Also moves SystemClock (ClickGuard). */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private val CameraActivity.fragment get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun <T : View> CameraActivity.view(id: Int): T = findViewById(id)

    private fun english() = Intent().putExtra("camera_source_language", "en").putExtra("camera_target_language", "es")

    private fun CameraActivity.click(id: Int) {
        idle(1)
        view<View>(id).performClick()
    }

    private fun CameraActivity.capture() {
        click(R.id.btn_control)
        Host.waitForResult(window.decorView)
    }

    private fun CameraActivity.shows(text: Int) = ArrayList<View>().also {
        window.decorView.findViewsWithText(it, getString(text), View.FIND_VIEWS_WITH_TEXT)
    }.any { it.isShown }

    private fun CameraActivity.alertFinishes() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(getString(R.string.camera_unavailable), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(isFinishing)
    }

    private fun field(owner: Any?, name: String) =
        owner!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** The camera CameraSourceImpl opened (private there). */
    private fun CameraActivity.camera() = field(field(fragment, "mCameraSource"), "camera") as Camera
}

/** A camera in use elsewhere: opening it fails. */
@Implements(Camera::class)
private class ShadowBrokenCamera {
    companion object {
        @JvmStatic
        @Implementation
        fun open(): Camera = throw RuntimeException("Camera in use")
    }
}
