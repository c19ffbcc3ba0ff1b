/*
 * Holds a promotion's badge, SKU set, label text, icon resource and promoted flag for display. The
 * icon is resolved through the context each time it is read.
 */
package dralalio.launcher.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import weather.Badge
import weather.DrawableHelper

class PromoBanner(private val context: Context,
                           val badge: Badge,
                           val skus: PromoItem<String?>,
                           textRes: Int = 0,
                           val text: CharSequence = context.getString(textRes),
                           private val iconRes: Int = R.drawable.promotion_black_friday,
                           val isPromoted: Boolean) {
    init {
        // At least one of monthly, yearly or lifetime must be non-null, or construction throws
        // IllegalArgumentException.
        require(skus.monthly != null || skus.yearly != null || skus.lifetime != null)
    }

    /**
     * Has no backing field, so every read loads the drawable again from iconRes.
     */
    val icon: Drawable
        get() = DrawableHelper.getDrawable(context, iconRes)
}
