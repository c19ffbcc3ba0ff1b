package weather

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Follows the scrolling of the home list: while the scrollbar is dragged the most used apps stay
 * put, and [scrolling] tells the views whether a scroll is going on.
 */
class ShortcutComponent(private val mostUsedApps: MostUsedAppsTracker) : ScrollCallback {

    private val scrollingData = MutableLiveData(false)

    val scrolling: LiveData<Boolean>
        get() = scrollingData

    override fun onScrollingChanged(scrolling: Boolean) {
        mostUsedApps.setPaused(scrolling)
        scrollingData.value = scrolling
    }
}
