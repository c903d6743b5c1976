// Stand-in for the camera device: Robolectric's camera gives empty bytes, this one hands the jpeg
// callback the bytes of a given image file.

@file:Suppress("DEPRECATION")

package com.cylerex.translate.stubs

import android.hardware.Camera

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

import java.io.File

@Implements(Camera::class)
class ShadowImageCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    /**
     * Fails like a real camera when no image is set.
     */
    @Implementation
    override fun takePicture(
        shutter: Camera.ShutterCallback?,
        raw: Camera.PictureCallback?,
        jpeg: Camera.PictureCallback?
    ) {
        val bytes = (image ?: throw RuntimeException("takePicture failed")).readBytes()
        // Shutter and raw callbacks are ignored; a real Camera also calls them.
        jpeg?.onPictureTaken(bytes, camera)
    }

    companion object {
        @JvmStatic
        var image: File? = null
    }
}
