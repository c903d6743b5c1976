package app.frame

import options.Facing
import options.ImageFormat

/**
 * Size and rotation of one picture; rotationDegrees turns it upright.
 */
data class FrameMetadata(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val facing: Facing,
    val format: ImageFormat
)
