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
import dralalio.launcher.core.AppComponent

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
     * The row for [info] with id [position], or null when the filter refuses it. A [fresh] row is
     * stamped as added to the database now.
     */
    fun createItem(info: LauncherActivityInfo, position: Int, fresh: Boolean): ShortcutEntry? {
        val packageName = info.componentName.packageName
        if (!AppFilter.accepts(component, sources, packageName, info.user)) return null
        val now = System.currentTimeMillis()
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val label = info.label?.toString() ?: packageName
        return ShortcutEntry(
            position,
            packageName,
            info.componentName.className,
            component.userProfiles.serialOf(info.user),
            0,
            iconBytes(info.getIcon(0)),
            0,
            packageInfo?.longVersionCode ?: 0L,
            info.firstInstallTime,
            if (fresh) now else 0L,
            packageInfo?.lastUpdateTime ?: now,
            label,
            sortLabel(label),
            info.applicationInfo.category,
            0,
            0,
            position
        )
    }

    /** Lower case without accents, so "Élan" sorts with "elan". */
    private fun sortLabel(label: String): String =
        Normalizer.normalize(label, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)

    private fun iconBytes(drawable: Drawable?): ByteArray {
        if (drawable == null) return ByteArray(0)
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
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
    }
}
