@file:Suppress("DEPRECATION")

package camerasource

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager

import app.frame.FrameMetadata

import com.cylerex.translate.camera.CameraFragment

import options.Facing
import options.ImageFormat

/**
 * The back camera through android.hardware.Camera.
 */
class CameraSourceImpl : CameraSource {
    private lateinit var context: Context
    private var camera: Camera? = null
    private var listener: CameraSource.Listener? = null

    override fun startPreview(context: Context, container: ViewGroup, fragment: CameraFragment) {
        this.context = context
        val camera = try {
            checkNotNull(Camera.open()) { "No back camera" }
        } catch (e: Exception) {
            fragment.cameraInitializeFail(e)
            return
        }
        this.camera = camera
        val surface = SurfaceView(context)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                camera.setPreviewDisplay(holder)
                camera.startPreview()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        container.addView(surface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun takePicture() {
        try {
            val camera = checkNotNull(camera) { "Camera not open" }
            val size = camera.parameters.pictureSize
            // As Android's docs compute it for a back camera. Without registered camera info
            // (Robolectric) the defaults stay: back, 0°.
            val info = Camera.CameraInfo()
            if (Camera.getNumberOfCameras() > 0) Camera.getCameraInfo(0, info)
            val display = context.getSystemService(WindowManager::class.java).defaultDisplay.rotation * 90
            val metadata = FrameMetadata(
                size.width, size.height, (info.orientation - display + 360) % 360, Facing.BACK, ImageFormat.JPEG
            )
            camera.takePicture(null, null) { data, _ ->
                listener?.onPictureTaken(data, metadata)
                camera.startPreview()
            }
        } catch (e: Exception) {
            listener?.onPictureTakeFailed(e)
        }
    }

    override fun setTorch(on: Boolean) {
        camera?.let {
            it.parameters = it.parameters.apply {
                flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
        }
        listener?.onStatusChange(if (on) 0 else 1)
    }

    override fun setListener(listener: CameraSource.Listener) {
        this.listener = listener
    }
}
