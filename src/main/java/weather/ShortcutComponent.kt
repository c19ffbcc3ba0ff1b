/*
 * Forwards the scrollbar's drag state to the most used apps tracker and to observers of scrolling.
 * It also centres the wallpaper behind the home window.
 */
package weather

import android.app.WallpaperManager
import android.content.Context
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Follows the scrolling of the home list: while the scrollbar is dragged the most used apps stay
 * put, and [scrolling] tells the views whether a scroll is going on. It also places the wallpaper
 * behind the home window.
 */
class ShortcutComponent(
    private val context: Context,
    private val mostUsedApps: MostUsedAppsTracker
) : ScrollCallback {

    private val scrollingData = MutableLiveData(false)

    val scrolling: LiveData<Boolean>
        get() = scrollingData

    override fun onScrollingChanged(scrolling: Boolean) {
        // The tracker is paused for the whole drag and resumed when the drag ends.
        mostUsedApps.setPaused(scrolling)
        // setValue needs the main thread, so this callback must arrive there.
        scrollingData.value = scrolling
    }

    /**
     * Takes the window [token] of the home screen, which the wallpaper offsets are set for. The
     * home list scrolls vertically only and has a single page, so the wallpaper stays centred.
     */
    fun requestToken(token: IBinder) {
        // 0.5 on each axis is the middle of the wallpaper's offset range, which runs from 0 to 1.
        WallpaperManager.getInstance(context).setWallpaperOffsets(token, 0.5f, 0.5f)
    }
}
