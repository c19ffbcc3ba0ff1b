/*
 * Turns launcher activities into ShortcutEntry rows and computes the icon bytes and hash that rows
 * store. Every icon path ends in store, which runs the drawable through the icon loader's shape
 * renderer and takes its fingerprint, so fresh bytes always carry the current shape. appIcon
 * chooses between a custom icon and the selected pack, build serves an explicit source choice, and
 * both draw pack icons through packIcon. The results are returned or put into the record, for the
 * caller to save.
 */
package weather

import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.Locale
import android.os.UserHandle
import androidx.core.content.res.ResourcesCompat
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.AppIconRepository
import dralalio.launcher.icon.CustomIconEntity
import dralalio.launcher.icon.DrawableIconSource
import dralalio.launcher.icon.IconComposer
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.icon.IconPack
import dralalio.launcher.icon.IconPackData
import dralalio.launcher.icon.IconPackIconSource
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.icon.IconSource
import dralalio.launcher.icon.IconSpec
import dralalio.launcher.icon.NoIconPack
import dralalio.launcher.util.FeatureFlags

/**
 * Builds the stored app rows from launcher activities: label, sort label, icon and package
 * details, for the profiles in [sources].
 */
class ItemBuilder(
    private val component: AppComponent,
    private val sources: Set<UserHandle> = AppFilter.getSources(component)
) {

    private val packageManager = component.context.packageManager

    /**
     * The row for [info] with id [id], or null when the filter refuses it. A [fresh] row is
     * stamped as added to the database now.
     */
    fun createItem(info: LauncherActivityInfo, id: Int, fresh: Boolean): ShortcutEntry? {
        val packageName = info.componentName.packageName
        // Refused packages are dropped before any package or icon work is done.
        if (!AppFilter.accepts(component, sources, packageName, info.user)) return null
        val now = System.currentTimeMillis()
        // A package that vanished between listing and lookup still gets a row; its version code
        // then falls back to 0 and its update time to now.
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val label = info.label?.toString() ?: packageName
        // No AppItem is passed for a new row, so an IconPack spec, which needs one, gives no pack
        // icon here and the activity's own icon is used.
        val (icon, iconHash) = appIcon(info, id, null)
        return ShortcutEntry(
            id,
            packageName,
            info.componentName.className,
            component.userProfiles.serialOf(info.user),
            0,
            icon,
            iconHash,
            packageInfo?.longVersionCode ?: 0L,
            info.firstInstallTime,
            if (fresh) now else 0L,
            packageInfo?.lastUpdateTime ?: now,
            label,
            sortLabel(label),
            info.applicationInfo.category,
            0,
            0,
            id
        )
    }

    /**
     * Puts into [record] the icon that [source] gives the app of [info], in the icon shape: the
     * drawable picked from an icon pack, the icon a pack draws for the app, with no source (a
     * reset) the selected pack's icon, or, with [NoIconPack], the activity's own icon.
     */
    fun build(info: LauncherActivityInfo, record: AppIconRepository.Record, source: IconSource?) {
        // The activity's icon at default density is the fallback of every branch, including a pack
        // that resolves to nothing.
        val own = info.getIcon(0)
        val icon = when (source) {
            is DrawableIconSource -> source.drawable
            is IconPackIconSource -> component.iconLoader.resolveIconSpec(source.key)?.let { packIcon(info, record.app, it) } ?: own
            null -> component.iconLoader.loadIconSpec()?.let { packIcon(info, record.app, it) } ?: own
            else -> own
        }
        val (bytes, hash) = store(icon)
        record.bytes = bytes
        record.hash = hash
    }

    /**
     * The icon to store, with its hash, for the app of [info] in row [id]: its custom icon for the
     * selected icon pack when it has one, else the icon the selected pack gives it (its own without
     * a pack), in the icon shape. [app] is the model's item for the row, when it has one.
     */
    fun appIcon(info: LauncherActivityInfo, id: Int, app: AppItem?): Pair<ByteArray, Int> {
        val iconManager = component.iconLoader
        val icons = component.database.getIconDao()
        // Custom icons are keyed by the pack selected at the time, with a fixed key when no pack
        // is selected, so switching packs brings up another set of custom icons.
        val launcherPack = iconManager.getIconPackPackage() ?: "~none~"
        val custom = icons.getIconPayload(id, 0, launcherPack)
        custom?.data?.let { data ->
            // Drawn again from where it was picked, so it takes the icon shape chosen now.
            val origin = icons.getIconOrigin(id, 0, launcherPack)
            // If the origin can't be drawn again (there is no origin, or its pack is gone), the
            // stored bytes and colour are returned as they are, in the shape they were saved with.
            return origin?.let { customIcon(info, app, it) }?.let { store(it) } ?: (data to custom.color)
        }
        return store(iconManager.loadIconSpec()?.let { packIcon(info, app, it) } ?: info.getIcon(0))
    }

    /**
     * The custom icon picked as [origin] says, as [build] makes it: the drawable of that name in
     * its pack, the icon its pack gives the app, or the app's own icon. Null when the pack is gone.
     */
    private fun customIcon(info: LauncherActivityInfo, app: AppItem?, origin: CustomIconEntity.Uploadable): Drawable? {
        // An origin without a pack key cannot be redrawn, so appIcon then keeps the stored bytes.
        val pack = origin.iconIppn ?: return null
        val name = origin.iconResourceName
        return when {
            name != null -> IconPackManager.getResourcesFor(component.context, pack)
                ?.let { IconPackData(component.context, it, pack).loadDrawable(name) }
            pack == NoIconPack.key -> info.getIcon(0)
            else -> component.iconLoader.resolveIconSpec(pack)?.let { packIcon(info, app, it) }
        }
    }

    /** The bytes and hash stored for [icon], drawn in the icon shape. */
    private fun store(icon: Drawable): Pair<ByteArray, Int> {
        val iconManager = component.iconLoader
        // render must give a drawable, since a null throws here. The second argument decides
        // whether icons that are not adaptive are reshaped as well.
        val shaped = iconManager.createShapeRenderer().render(icon, iconManager.reshapeNonAdaptiveIcons())!!
        val fingerprint = IconLoader(component.context).fingerprint(shaped, FeatureFlags.adaptiveIcons)
        // The fingerprint may carry no bytes; the shaped drawable is then encoded as PNG here,
        // while the hash always comes from the fingerprint.
        return (fingerprint.bytes ?: iconBytes(shaped)) to fingerprint.hash
    }

    /**
     * The icon the pack [spec] gives the app: its own drawable for the activity when the pack's
     * appfilter lists one, else the activity's icon framed by the pack's back, mask and front
     * images. Null when the pack draws nothing.
     */
    private fun packIcon(info: LauncherActivityInfo, app: AppItem?, spec: IconSpec): Drawable? {
        if (spec is IconPack) {
            // An IconPack spec resolves through the model item, so without one, as for a new row,
            // no pack icon is drawn.
            return app?.let { spec.getAppIcon(info, it) }
        }
        val resources = spec.getResources()
        val name = spec.getDrawableName(info.componentName.toString())
        // getIdentifier returns 0 when the pack has no drawable of that name, which sends the app
        // to the composed icon below.
        val id = if (name != null) resources.getIdentifier(name, "drawable", spec.getPackageName()) else 0
        if (id != 0) {
            return ResourcesCompat.getDrawable(resources, id, null)
        }
        val own = info.getIcon(0) ?: return null
        // intrinsicWidth is -1 for drawables without a size, so the composition size is kept at no
        // less than 1 px.
        return IconComposer(spec, own.intrinsicWidth.coerceAtLeast(1)).render(component.context, own)
    }

    /** Lower case without accents, so "Élan" sorts with "elan". */
    private fun sortLabel(label: String): String =
        Normalizer.normalize(label, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)

    private fun iconBytes(drawable: Drawable?): ByteArray {
        // A null drawable stores an empty byte array instead of failing.
        if (drawable == null) return ByteArray(0)
        // A bitmap drawable's own bitmap is encoded as it is. Any other drawable is first drawn
        // onto a new ARGB bitmap at its intrinsic size, at least 1×1.
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
            drawable.bitmap
        } else {
            val width = drawable.intrinsicWidth.coerceAtLeast(1)
            val height = drawable.intrinsicHeight.coerceAtLeast(1)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                drawable.setBounds(0, 0, width, height)
                drawable.draw(canvas)
            }
        }
        return ByteArrayOutputStream().use {
            // PNG is lossless, so the quality of 100 has no effect; the bytes are the whole PNG
            // file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
    }
}
