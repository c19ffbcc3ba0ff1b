package dralalio.launcher.icon

import android.graphics.drawable.Drawable

/**
 * Where an item's custom icon comes from; [key] is stored with the icon
 * (see [IconUploadHandler.saveIcon]).
 */
sealed class IconSource(val key: String)

/** A drawable picked from an icon pack; the key is the pack's package. */
class DrawableIconSource(val item: IconItem, val drawable: Drawable) : IconSource(item.pack.packageName)

/** The icon the given pack (or the built-in dots pack, "~dots~") draws for the item. */
class IconPackIconSource(packageName: String) : IconSource(packageName)

/** The app's own icon, without any icon pack. */
object NoIconPack : IconSource("~none~")
