package metadata

typealias FrameMetadata = app.frame.FrameMetadata
