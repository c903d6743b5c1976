package util

/**
 * The supported languages as comma-separated language tags.
 */
object LanguageHelper {
    /**
     * Languages whose text can be recognised (Latin script).
     */
    fun sourceSupport() = "en,es,fr,de,it,pt"

    fun sourceSupportExtra() = "nl,ca"

    val targetSupport = "en,es,fr,de,it,pt,nl,ca,tl"
}
