package util

import android.os.SystemClock
import android.view.View

import java.util.WeakHashMap

object ClickGuard {

    private const val INTERVAL_MS = 500L
    private val lastClicks = WeakHashMap<View, Long>()

    /**
     * True for a click on a view within INTERVAL_MS of its last click that passed.
     */
    fun isFastClick(view: View): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastClicks[view]
        if (last != null && now - last < INTERVAL_MS) {
            return true
        }
        lastClicks[view] = now
        return false
    }
}
