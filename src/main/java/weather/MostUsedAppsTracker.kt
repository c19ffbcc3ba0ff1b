/*
 * Keeps one launch counter per key in a private preferences file and ranks keys by their counts on
 * request. It tells listeners after each launch, or only once after a pause if launches happened
 * during it.
 */
package weather

import android.content.Context
import dralalio.launcher.core.LauncherComponent

/**
 * Counts how often each app is opened, for the most used apps on the home screen. While paused
 * (for example during a scroll) the ranking is not handed on, so the list does not jump; the
 * listeners hear about it when it resumes.
 */
class MostUsedAppsTracker(private val launcher: LauncherComponent) {

    fun interface Listener {
        fun onRankingChanged()
    }

    private val counts = launcher.context.getSharedPreferences("dralalio.launcher.usage", Context.MODE_PRIVATE)
    private val listeners = ArrayList<Listener>()
    private var paused = false
    private var changedWhilePaused = false

    val isEnabled: Boolean
        get() = launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", true)

    fun onAppLaunched(key: String) {
        // Increments from the stored count, so a first launch stores 1; apply writes to disk in
        // the background.
        counts.edit().putInt(key, counts.getInt(key, 0) + 1).apply()
        onChanged()
    }

    /** The [limit] most used keys, most used first. */
    fun topApps(limit: Int): List<String> =
        counts.all.entries
            .mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }

    fun setPaused(paused: Boolean) {
        this.paused = paused
        // Several launches during one pause produce a single notification on resume.
        if (!paused && changedWhilePaused) {
            changedWhilePaused = false
            notifyListeners()
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    private fun onChanged() {
        if (paused) {
            changedWhilePaused = true
        } else {
            notifyListeners()
        }
    }

    private fun notifyListeners() {
        for (listener in ArrayList(listeners)) {
            listener.onRankingChanged()
        }
    }
}
