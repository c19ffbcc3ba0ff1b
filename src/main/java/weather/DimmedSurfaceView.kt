package weather

import android.content.Context
import dralalio.launcher.R

/**
 * Falls back to grey_100 from resources when no color is passed.
 */
class DimmedSurfaceView(
        context: Context,
        color: Int = ContextResources.getColor(context, R.color.grey_100)
) : BaseDimmedView(context, color) {
    override val fraction = 0.25f
}
