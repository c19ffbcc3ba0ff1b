package dralalio.launcher.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import weather.Badge
import weather.DrawableHelper

internal class PromoBanner(private val context: Context,
                           val badge: Badge,
                           val skuLookup: Lookup<String>,
                           textRes: Int = 0,
                           val text: CharSequence = context.getString(textRes),
                           private val iconRes: Int = R.drawable.promotion_black_friday,
                           val isPromoted: Boolean) {
    init {
        // At least one of skuId, value or fallback must be non-null, or construction throws
        // IllegalArgumentException.
        require(skuLookup.skuId != null || skuLookup.value != null || skuLookup.fallback != null)
    }

    /**
     * Fetched again on every access, not cached.
     */
    val icon: Drawable
        get() = DrawableHelper.getDrawable(context, iconRes)
}
