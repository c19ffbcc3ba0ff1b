/*
 * A dot whose radius is a quarter of the shorter side of its bounds.
 */
package weather

import android.content.Context
import dralalio.launcher.R

/**
 * Falls back to grey_100 from resources when no color is passed.
 */
class DotIconDrawable(
        context: Context,
        color: Int = ContextResources.getColor(context, R.color.grey_100)
) : DotDrawable(context, color) {
    override val fraction = 0.25f
}
