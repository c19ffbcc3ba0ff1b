/*
 * Inflates the secondary picker's preview layout with scale-to-fit on. It adds a memo of the last
 * cache key and profile bound, which callers check through shouldSkipBind to avoid reloading a
 * preview the holder already shows.
 */
package weather

import android.os.UserHandle
import android.view.LayoutInflater
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl

/**
 * View holder of a preview on the secondary widget picker screen (one provider per row). It
 * remembers what it was last bound to, so a rebind of the same content can be skipped.
 */
class WidgetPreviewHolder(component: LauncherImpl, listener: HsiListener, parent: ViewGroup) :
    WidgetPreview(
        component,
        listener,
        LayoutInflater.from(parent.context).inflate(R.layout.widget_preview_secondary, parent, false),
        true
    ) {

    /**
     * Both fields start null, and cacheKey is non-null, so the first shouldSkipBind call always
     * returns false and records its arguments.
     */
    private var boundKey: String? = null
    private var boundProfile: UserHandle? = null

    /**
     * True when the holder already shows the content for [cacheKey] and [profile]; otherwise
     * they are noted as the content being bound now and false is returned.
     */
    fun shouldSkipBind(cacheKey: String, profile: UserHandle?): Boolean {
        // Both values must match. Profiles compare with ==, so a null profile matches only a
        // stored null. Calling with key "a" and profile P twice returns false, then true.
        if (boundKey == cacheKey && boundProfile == profile) {
            return true
        }
        boundKey = cacheKey
        boundProfile = profile
        return false
    }
}
