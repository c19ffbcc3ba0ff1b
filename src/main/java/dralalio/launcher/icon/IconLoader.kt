/*
 * Adapts icons from other apps for the launcher through the package manager. It adds the profile
 * badge, loads a legacy shortcut's icon resource from that shortcut's own package, and reduces an
 * icon to the bitmap an IconFingerprint is made from.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.UserHandle

/**
 * Turns icons that come from other apps (activity icons, shortcut icon resources) into the
 * launcher's icons: badged for the profile they belong to, and fingerprinted for storage.
 */
class IconLoader(private val context: Context) {

    /** The icon as shown for [user]: icons of a work profile get the system's profile badge. */
    fun adapt(icon: Drawable, user: UserHandle): Drawable =
        context.packageManager.getUserBadgedIcon(icon, user)

    /**
     * Loads a legacy shortcut's icon resource from the package that names it, at [density] (0 for
     * the device's own); null when the package or the resource is gone.
     */
    fun loadResource(resource: Intent.ShortcutIconResource, density: Int): Drawable? = try {
        val resources = context.packageManager.getResourcesForApplication(resource.packageName)
        // With no type or package given, the resource name must be in the full form,
        // package:type/entry; an unknown name gives 0.
        val id = resources.getIdentifier(resource.resourceName, null, null)
        if (id == 0) null else resources.getDrawableForDensity(id, density, null)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } catch (e: Resources.NotFoundException) {
        null
    }

    /**
     * The bytes and hash to store for [icon]. Without [adaptive] icons, an adaptive icon is
     * stored as its foreground layer alone.
     */
    fun fingerprint(icon: Drawable, adaptive: Boolean): IconFingerprint {
        // An adaptive icon without a foreground layer is kept whole.
        val source = if (!adaptive && icon is AdaptiveIconDrawable) icon.foreground ?: icon else icon
        // The drawable is rendered to a bitmap through IconManager before it is fingerprinted.
        return IconFingerprint(IconManager.toBitmap(source)!!)
    }
}
