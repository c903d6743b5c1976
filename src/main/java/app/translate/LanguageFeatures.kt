package app.translate

object LanguageFeatures {
    /**
     * When true, the language picker offers the extra source languages too.
     */
    val dualSource = true
}
