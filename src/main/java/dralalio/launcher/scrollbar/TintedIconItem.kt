/*
 * Holds a navigation item with an icon and a title shown at 80% of the normal text size, and tints
 * its icon on demand. Identity comes from the item kind, and two tint caches sit side by side: one
 * keyed by an explicit color, the other by whether the wallpaper is dark.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

import dralalio.launcher.R
import dralalio.launcher.util.ViewUtils

import weather.ArtworkDrawable
import weather.ContextResources
import weather.ItemIdHelper

class TintedIconItem constructor(
    private val baseIcon: Drawable,
    title: String = "",
    kind: ItemKind,
    private val tintSource: Drawable = baseIcon.constantState?.newDrawable() ?: baseIcon
) : NavItem(kind) {
    /**
     * Starts null so the first getIcon call always builds an icon.
     */
    private var onDarkWallpaper: Boolean? = null
    private var tintedIcon: ArtworkDrawable? = null
    private var cachedColor: Int? = null
    private var cachedIcon: Drawable? = null

    override val title: CharSequence = SpannableStringBuilder().append(
        title,
        RelativeSizeSpan(0.8f),
        0
    )

    override val id: Long

    init {
        id = ItemIdHelper.kinds.idOf(kind)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NavItem) return false

        // Equality compares ids with any NavItem, not only with other TintedIconItem instances.
        return id == other.id
    }

    override fun hashCode(): Int {
        // The hash folds super.hashCode() together with the id using the multiplier 31.
        var result = super.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }

    /**
     * Only the last color is cached; tinting uses tintSource, which by default is a separate
     * drawable made from baseIcon's constant state, or baseIcon itself when it has none.
     */
    fun getTintedIcon(color: Int): Drawable {
        if (cachedColor == null || cachedColor != color) {
            cachedColor = color
            cachedIcon = ViewUtils.tintDrawable(tintSource, color)
        }
        return cachedIcon!!
    }

    fun getIcon(context: Context, isOnDarkWallpaper: Boolean): Drawable? {
        // The cache is keyed only on the dark flag, so a later call with another context reuses
        // the icon attached to the earlier one.
        if (onDarkWallpaper != isOnDarkWallpaper) {
            onDarkWallpaper = isOnDarkWallpaper
            val color = ContextResources.getColor(
                context,
                if (isOnDarkWallpaper) {
                    R.color.on_wallpaper_dark
                } else {
                    R.color.on_wallpaper_light
                }
            )
            tintedIcon = ArtworkDrawable(ViewUtils.tintDrawable(baseIcon, color)).also {
                it.attachContext(context)
            }
        }
        return tintedIcon
    }

    companion object
}
