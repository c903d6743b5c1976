package util

object SupportedLanguages {
    val codes = "${LanguageHelper.sourceSupport()},${LanguageHelper.sourceSupportExtra()}".split(",")
}
