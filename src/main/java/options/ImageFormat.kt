package options

enum class ImageFormat { JPEG }
