/*
 * Immutable pairing of frame metadata with the recognition language string.
 */
package app.render.model

import app.frame.FrameMetadata

data class TransParams(
    val metaData: FrameMetadata,
    val recognizeLanguage: String
)
