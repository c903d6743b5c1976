package app.translate

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Client of the translation server (apertium-apy's API). The address comes from the
 * translation_server setting, set by CameraViewModelFactory.
 */
object TranslationServer {

    lateinit var address: String

    /**
     * An error answer throws its explanation; no connection throws an IOException.
     */
    fun translate(text: String, source: String, target: String): String {
        val query = "langpair=" + URLEncoder.encode("$source|$target", "UTF-8") +
            "&q=" + URLEncoder.encode(text, "UTF-8")
        val connection = URL("$address/translate?$query").openConnection() as HttpURLConnection
        try {
            val ok = connection.responseCode == HttpURLConnection.HTTP_OK
            val stream = if (ok) connection.inputStream else connection.errorStream
            val body = JSONObject(stream.bufferedReader().use { it.readText() })
            check(ok) { body.optString("explanation", body.optString("message")) }
            return body.getJSONObject("responseData").getString("translatedText")
        } finally {
            connection.disconnect()
        }
    }
}
