/*
 * Registers itself for resume ticks when constructed. Each tick or scheduleRefresh call posts to
 * the main looper, where the rows are rebuilt only if the host is a LauncherImpl.
 */
package weather

import android.os.Handler
import android.os.Looper
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherImpl

/**
 * Rebuilds the home screen's rows a moment after something its header shows has changed (the
 * calendar events setting, a new weather result), and on every tick, so the header's clock
 * follows the time.
 */
class HomeRefreshAlarm(private val host: LauncherComponent) : TickListener {

    private val handler = Handler(Looper.getMainLooper())

    init {
        host.activityObserver.resumeTicks.observe(this)
    }

    /** Rebuilds the home screen's rows after [delayMs] milliseconds. */
    fun scheduleRefresh(delayMs: Long) {
        handler.postDelayed({ (host as? LauncherImpl)?.launcherScreen?.onPromptsChanged() }, delayMs)
    }

    /**
     * A delay of 0 still posts, so the rebuild runs on the main thread after the current message.
     */
    override fun onTick(time: Long) = scheduleRefresh(0)

    override fun onPause() = Unit
}
