package util

import android.content.Context
import android.util.Log

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event and its values go
 * to the log under the tag "Analytics".
 */
object Analytics {

    fun track(context: Context, event: String) = track(context, event, emptyMap())

    fun track(context: Context, event: String, key: String, value: String) = track(context, event, mapOf(key to value))

    fun track(context: Context, event: String, values: Map<String, String>) {
        Log.i("Analytics", "$event $values")
    }
}
