/*
 * Icon pack that draws every icon as a colored dot rather than a bitmap. Each public method takes
 * an int from a shortcut, item or app entry. The item and app paths swap a 0 for the grey_600
 * resource color. createDotsDrawable then maps that int and a palette index, fixed at
 * construction, through ColorPalette.dotColor into a DotIconDrawable.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.shortcut.ShortcutEntity
import weather.AppItem
import weather.ColorIndexer
import weather.ColorPalette
import weather.DotIconDrawable
import weather.ItemInfo
import weather.ContextResources as ResourceHelper

class DotsIconPack(context: Context) : IconSpec(
        context, context.resources, "~dots~", emptyMap(), null, null, null, 1f
), IconPack {

    companion object

    /**
     * Computed once per pack and shared by every dot drawable it creates.
     */
    private val dotColorIndex = ColorIndexer.DEFAULT.lookup(-1, 84)

    override fun getShortcutIcon(shortcut: ShortcutEntity): Drawable {
        // A color of 0 means unset; fall back to the icon color
        return createDotsDrawable(shortcut.originalIconColor.takeIf { it != 0 } ?: shortcut.iconColor)
    }

    fun getColorIcon(item: ItemInfo): Drawable {
        val rank = item.getRank()
        // The item's rank, not a color, is what gets handed on to the palette.
        return createDotsDrawable(if (rank == 0) ResourceHelper.getColor(context, R.color.grey_600) else rank)
    }

    override fun getAppIcon(info: LauncherActivityInfo, appItem: AppItem): Drawable {
        val colorIndex = appItem.color
        return createDotsDrawable(if (colorIndex != 0) colorIndex else ResourceHelper.getColor(context, R.color.grey_600))
    }

    private fun createDotsDrawable(rank: Int): Drawable {
        val color = ColorPalette.dotColor(dotColorIndex, rank)
        return DotIconDrawable(context, color)
    }
}
