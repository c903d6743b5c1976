package util

import android.content.Context
import android.net.ConnectivityManager
import android.os.LocaleList

object LocaleUtils {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Saves into the "prefer_camera" preferences that CameraFragment reads the languages from.
     */
    fun saveLanguage(context: Context, key: String, language: String) {
        context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).edit().putString(key, language).apply()
    }

    fun localesOf(vararg tags: String): LocaleList = LocaleList.forLanguageTags(tags.joinToString(","))
}
