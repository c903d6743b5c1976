/*
 * Checks how CameraActivity picks, shows, swaps and saves its source and target languages. They
 * come from the prefer_camera preferences, the device locale and intent extras, and change through
 * the wheel picker sheet, the exchange icon and fragment results. Each test starts the activity
 * through Host.start, then reads the two labels and the two saved keys. click waits out the click
 * guard and then drains the looper, and drag feeds a wheel a down, move and up sized in dp. One
 * test also runs a shared picture through a failing pair, a working pair and a lost network.
 */
package com.cylerex.translate

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.camera.CameraFragment
import com.photo.translation.R

import java.io.File
import java.time.Duration
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguagesTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so every use reads the preferences of the application that Robolectric currently
     * has.
     */
    private val prefs get() = app.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * A language left null is still put as a null extra;
     * startingPairComesFromPreferencesDeviceAndExtras shows this falls back like a missing extra.
     * Extras are added to the given intent, so a share intent keeps its stream.
     */
    private fun start(source: String? = null, target: String? = null, intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Host.start(intent.putExtra("camera_source_language", source).putExtra("camera_target_language", target)).get()

    /**
     * commit() writes at once, so an activity started on the next line already reads the pair.
     */
    private fun save(source: String, target: String) =
        prefs.edit().putString("key_source_lang", source).putString("key_target_lang", target).commit()

    /**
     * Always [source, target], with null for a key never written.
     */
    private fun saved() = listOf("key_source_lang", "key_target_lang").map { prefs.getString(it, null) }

    /**
     * Gives null, not an exception, when the screen has no such view.
     */
    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id)?.text?.toString()

    private fun labels(screen: Activity) =
        listOf(R.id.tv_source_language, R.id.tv_target_language).map { text(screen, it) }

    /** Clicks once ClickGuard's interval has passed. */
    private fun click(view: View) {
        // 600 ms is past the 500 ms interval that clickGuardIgnoresClicksWithinItsInterval pins
        // down, so every click here gets through.
        looper.idleFor(Duration.ofMillis(600))
        view.performClick()
        looper.idle()
    }

    /**
     * Each pair is an action and a y offset from 300 px, with x fixed at 10; every event is
     * recycled once dispatched.
     */
    private fun touch(view: View, vararg moves: Pair<Int, Float>) = moves.forEach { (action, y) ->
        MotionEvent.obtain(0, 0, action, 10f, 300f + y, 0).also { view.dispatchTouchEvent(it) }.recycle()
    }

    /** A user's drag moving the wheel n items on. */
    private fun drag(wheel: WheelView, n: Int) {
        // Assumes 40 dp per wheel item. A finger moving up advances the wheel: at density 1, n = 1
        // gives dy = -40 px and n = -1 gives +40 px, one item back.
        val dy = -n * 40 * wheel.resources.displayMetrics.density
        touch(wheel, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy)
    }

    private fun openPicker(screen: Activity): Dialog {
        click(screen.findViewById(R.id.tv_source_language))
        // The click above opened the picker, so it is the most recent dialog Robolectric recorded.
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun startingPairComesFromPreferencesDeviceAndExtras() {
        val device = Locale.getDefault()
        try {
            // The device locale is JVM-wide, hence the finally. A Filipino device is expected to
            // get Tagalog as the target label.
            Locale.setDefault(Locale.forLanguageTag("fil"))
            assertEquals(Locale.forLanguageTag("tl").displayLanguage, labels(start())[1])
        } finally {
            Locale.setDefault(device)
        }
        save("es", "en")
        // With nothing in the extras, the saved pair is used.
        assertEquals(listOf("Spanish", "English"), labels(start()))
        // Extras win over the saved pair.
        assertEquals(listOf("Dutch", "French"), labels(start("nl", "fr")))
        // An unknown saved source code such as xx falls back to English.
        save("xx", "en")
        assertEquals("English", labels(start())[0])
    }

    @Test
    fun pickerSubmitsTheWheelsPair() {
        save("de", "it")
        val screen = start()
        val sheet = openPicker(screen) as BottomSheetDialog
        val source = sheet.findViewById<WheelView>(R.id.np_source_picker)!!
        val target = sheet.findViewById<WheelView>(R.id.np_target_picker)!!
        // Positions 3 and 4 are where de and it stand on the wheels when the sheet opens on the
        // saved pair.
        assertEquals(listOf(3, 4), listOf(source.selectedItemPosition, target.selectedItemPosition))
        // Negative counts move back: one place takes the source from de to fr, and three take the
        // target from it to es.
        drag(source, -1)
        drag(target, -3)
        click(sheet.findViewById(R.id.submit_language)!!)
        // Submitting saves the pair, relabels the screen and closes the sheet.
        assertEquals(listOf("fr", "es"), saved())
        assertEquals(listOf("French", "Spanish"), labels(screen))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun exchangeSwapsAndIsOnlyEnabledForSourceTargets() {
        save("es", "en")
        val screen = start()
        val exchange = screen.findViewById<View>(R.id.iv_exchange)
        assertTrue(exchange.isEnabled && exchange.alpha == 1f)
        click(exchange)
        assertEquals(listOf("en", "es"), saved())
        assertEquals(listOf("English", "Spanish"), labels(screen))
        click(exchange)
        assertEquals(listOf("es", "en"), saved())
        assertEquals(listOf("Spanish", "English"), labels(screen))
        // A tl target turns the icon off and dims it to half alpha, so it cannot be swapped into a
        // source.
        val disabled = start(target = "tl").findViewById<View>(R.id.iv_exchange)
        assertFalse(disabled.isEnabled)
        assertEquals(0.5f, disabled.alpha)
    }

    @Test
    fun languagesChosenElsewhereAreSaved() {
        val fragment = start().supportFragmentManager.fragments[0]
        // Results are fed straight into the first fragment; the request code decides which side
        // languageTag sets.
        fragment.onActivityResult(CameraFragment.REQUEST_CODE_SELECT_SOURCE_LANGUAGE, Activity.RESULT_OK, Intent().putExtra("languageTag", "fr"))
        fragment.onActivityResult(CameraFragment.REQUEST_CODE_SELECT_TARGET_LANGUAGE, Activity.RESULT_OK, Intent().putExtra("languageTag", "de"))
        assertEquals(listOf("fr", "de"), saved())
    }

    @Test
    fun newPairRetranslatesTheShownPicture() {
        val file = Host.save(Host.picture("Good morning"), File.createTempFile("shared", ".png"))
        val screen = start("en", "fr", Host.share(file))
        Host.waitForResult(screen.window.decorView)
        // The translation server answers en→fr with this message, shown in the failure toast.
        assertEquals("That pair is not installed", text(screen, R.id.fail_toast_text))
        looper.idleFor(Duration.ofSeconds(2))
        var sheet = openPicker(screen)
        // One place back from fr gives a pair the server has, so this run ends with the overlay.
        drag(sheet.findViewById(R.id.np_target_picker), -1)
        click(sheet.findViewById(R.id.submit_language))
        Host.waitForResult(screen.window.decorView)
        val overlay = screen.findViewById<View>(R.id.overlay)
        assertTrue(overlay.isShown)
        // Pressing the preview hides the overlay, and lifting the finger below shows it again.
        touch(screen.findViewById(R.id.iv_preview), MotionEvent.ACTION_DOWN to 0f)
        assertFalse(overlay.isShown)
        touch(screen.findViewById(R.id.iv_preview), MotionEvent.ACTION_UP to 0f)

        // With no active network, submitting the same pair shows the snackbar and starts no run.
        // The overlay stays, and the control stays clickable.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        sheet = openPicker(screen)
        click(sheet.findViewById(R.id.submit_language))
        assertEquals(app.getString(R.string.network_unavailable), text(screen, R.id.snackbar_text))
        assertTrue(overlay.isShown && screen.findViewById<View>(R.id.btn_control).isClickable)
    }

    @Test
    fun clickGuardIgnoresClicksWithinItsInterval() {
        save("es", "en")
        val screen = start()
        val exchange = screen.findViewById<View>(R.id.iv_exchange)
        // At t = 0 the first click swaps to en/es and the second is dropped. At 499 ms a click is
        // still dropped; at 500 ms the next one swaps back to es/en.
        exchange.performClick()
        exchange.performClick()
        looper.idleFor(Duration.ofMillis(499))
        exchange.performClick()
        assertEquals(listOf("English", "Spanish"), labels(screen))
        looper.idleFor(Duration.ofMillis(1))
        exchange.performClick()
        assertEquals(listOf("Spanish", "English"), labels(screen))
    }
}
