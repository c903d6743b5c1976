package com.cylerex.translate

import android.widget.TextView

import com.cylerex.translate.stubs.ShadowImageCamera
import com.photo.translation.R

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app in its host as a share sheet would, not picked up as a test by default:
 * mvn test -Dtest=AppLauncher -Dlaunch.image=IMAGE -Dlaunch.out=SCREEN.png [-Dlaunch.source=en -Dlaunch.target=es]
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageCamera::class])
class AppLauncher {

    @Test
    fun launch() {
        val image = File(System.getProperty("launch.image")).absoluteFile
        ShadowImageCamera.image = image
        val intent = Host.share(image)
        System.getProperty("launch.source")?.let { intent.putExtra("camera_source_language", it) }
        System.getProperty("launch.target")?.let { intent.putExtra("camera_target_language", it) }
        val screen = Host.start(intent).get().window.decorView
        Host.waitForResult(screen)
        screen.findViewById<TextView>(R.id.fail_toast_text).takeIf { it.isShown }?.let { println("Failure: ${it.text}") }
        Host.save(Host.screenshot(screen), File(System.getProperty("launch.out")))
    }
}
