package camerasource

import android.content.Context
import android.view.ViewGroup

import app.frame.FrameMetadata

import com.cylerex.translate.camera.CameraFragment

interface CameraSource {
    /**
     * A camera that can't open goes to fragment.cameraInitializeFail.
     */
    fun startPreview(context: Context, container: ViewGroup, fragment: CameraFragment)
    fun takePicture()
    fun setTorch(on: Boolean)
    fun setListener(listener: Listener)

    interface Listener {
        fun onPictureTaken(data: ByteArray, metadata: FrameMetadata)
        fun onPictureTakeFailed(exception: Exception)
        /**
         * 0: torch on, 1: torch off.
         */
        fun onStatusChange(state: Int)
    }
}
