package options

enum class Facing { BACK }
