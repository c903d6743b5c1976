/*
 * Runs the three ways a picture reaches translation through CameraActivity: camera capture,
 * gallery pick and share intent. ShadowImageCamera hands over a picture file as the captured jpeg,
 * and tesseract reads the text. Each job gets a drawn two-line English picture and the pair en→es.
 * assertSpanishOverlay then waits for the run to end and reads the overlay back, expecting the
 * Spanish lines in order. Further tests cover a rotated capture followed by a gallery pick, the
 * failure toast for a missing pair and for an undecodable file, and ContrastActivity's rows.
 */
package com.cylerex.translate

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.ocr.OcrTranslator

import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.ocr.result.ContrastActivity
import com.cylerex.translate.stubs.ShadowImageCamera
import com.photo.translation.R

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera

import java.time.Duration

/**
 * The camera, gallery and shared-picture jobs end to end, through tesseract and the translation server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageCamera::class])
class TranslateJobsTest {

    /**
     * The get: target puts the annotation on the getter, where JUnit looks for rules; the folder
     * and its files go after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy so the file is made inside a test, once the rule has created the folder; JUnit builds a
     * new instance per test, so each test saves its own copy.
     */
    private val picture by lazy { Host.save(Host.picture("Good morning", "The green house"), folder.newFile("in.png")) }

    /**
     * The source is always en; tests change only the target and the intent.
     */
    private fun start(target: String = "es", intent: Intent = Intent(Intent.ACTION_MAIN)): CameraActivity =
        Host.start(intent.putExtra("camera_source_language", "en").putExtra("camera_target_language", target)).get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads the overlay back with the app's own recogniser: the translations must be drawn on it.
     */
    private fun assertSpanishOverlay(activity: Activity) {
        Host.waitForResult(activity.window.decorView)
        val overlay = activity.findViewById<ImageView>(R.id.overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // runBlocking because translate suspends; the !! fails the test if nothing is recognised.
        val blocks = runBlocking { OcrTranslator().translate((overlay.drawable as BitmapDrawable).bitmap) }!!.blocks
        // tesseract's English model may read the accent of "días" or not.
        assertEquals(listOf("Buenos dias", "La casa verde"), blocks.map { it.text.replace('í', 'i') })
        // After a result the control button offers a retake.
        assertEquals(activity.getString(R.string.retake), text(activity, R.id.btn_control))
    }

    @Test
    fun cameraPictureIsTranslated() {
        // Read on every takePicture, so it must be set before the capture click.
        ShadowImageCamera.image = picture
        val activity = start()
        activity.findViewById<View>(R.id.btn_control).performClick()
        assertSpanishOverlay(activity)
    }

    private fun pickFromGallery(activity: Activity) {
        activity.findViewById<View>(R.id.iv_select_image).performClick()
        // The pick is only recorded, not run, so the result is fed back by hand with the picture's
        // file Uri.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    }

    @Test
    fun galleryPictureIsTranslated() {
        val activity = start()
        pickFromGallery(activity)
        assertSpanishOverlay(activity)
    }

    @Test
    fun galleryPictureAfterACaptureKeepsItsOwnRotation() {
        // A camera mounted a quarter turn round: its frames come with rotation 90.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        ShadowImageCamera.image = picture
        val activity = start()
        val control = activity.findViewById<View>(R.id.btn_control)
        control.performClick()
        Host.waitForResult(activity.window.decorView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After the result, this click returns to the camera before the gallery pick. The pick's
        // overlay only reads back if that picture ignores the camera's 90.
        control.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pickFromGallery(activity)
        assertSpanishOverlay(activity)
    }

    @Test
    fun sharedPictureIsTranslated() {
        assertSpanishOverlay(start(intent = Host.share(picture)))
    }

    @Test
    fun failuresShowTheirText() {
        val missingPair = start("fr", Host.share(picture))
        Host.waitForResult(missingPair.window.decorView)
        assertEquals("That pair is not installed", text(missingPair, R.id.fail_toast_text))
        // On failure the overlay stays hidden, taking no space-dependent layout change.
        assertEquals(View.INVISIBLE, missingPair.findViewById<View>(R.id.overlay).visibility)

        // A file named .png that holds plain text cannot be decoded. The run fails with
        // load_image_fail and the control returns to capture.
        val notAPicture = start(intent = Host.share(folder.newFile("note.png").apply { writeText("not a picture") }))
        Host.waitForResult(notAPicture.window.decorView)
        assertEquals(notAPicture.getString(R.string.load_image_fail), text(notAPicture, R.id.fail_toast_text))
        assertEquals(notAPicture.getString(R.string.capture), text(notAPicture, R.id.btn_control))
    }

    @Test
    fun contrastShowsEachBlockBesideItsTranslation() {
        val activity = start(intent = Host.share(picture))
        Host.waitForResult(activity.window.decorView)
        // torch_selector is what opens the contrast screen here. Robolectric only records the
        // started intent, so the activity is built from it below.
        activity.findViewById<View>(R.id.torch_selector).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val contrast = Robolectric.buildActivity(ContrastActivity::class.java, intent).setup().get()
        val rows = contrast.findViewById<ViewGroup>(R.id.contrast_list)
        val columns = (0 until rows.childCount).map { row ->
            (rows.getChildAt(row) as ViewGroup).let { "${(it.getChildAt(0) as TextView).text} | ${(it.getChildAt(1) as TextView).text}" }
        }
        // Here the accent of días is kept, since the text comes from the translation rather than
        // from reading the overlay back.
        assertEquals(listOf("Good morning | Buenos días", "The green house | La casa verde"), columns)
    }
}
