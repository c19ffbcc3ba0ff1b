/*
 * Keeps the launcher's icon shape, icon size and icon pack choice in SharedPreferences and turns
 * them into values the drawing code uses. The shape is held as path data in companion-level atomic
 * references shared by every instance, and refreshIconShape moves a new shape through the stored
 * string, its parsed Path and the saved preference, then starts an icon refresh. Icon size and its
 * density bucket are instance fields copied into each ShapeRenderer when it is created. Icon pack
 * resolution runs once per pack selection: setIconPack clears the loading flag and cached entries,
 * and the next loadIconSpec call resolves and caches the spec.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.PathParser
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.util.SwitchCaseException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import weather.UserProfiles
import weather.BitmapIconDrawable
import weather.IconRefresher
import weather.Logger
import weather.StyleHelper

class IconManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val userProfiles: UserProfiles,
) {
    /**
     * Zero when the platform defines no config_icon_mask string; defaultShapePath checks for that.
     */
    private val iconMaskResId: Int
    /**
     * Set by the first loadIconSpec call after a pack change and cleared only by setIconPack, so
     * the pack is resolved once per selection.
     */
    private var iconPackLoading: AtomicBoolean = AtomicBoolean(false)
    /**
     * Cached result of the last resolution, which may be null when no pack is chosen or parsing
     * failed.
     */
    private var iconSpec: IconSpec? = null
    private var iconSize: Int
    /**
     * Always derived from iconSize through densityBucket; setIconSize updates both together.
     */
    private var iconDensity: Int
    /**
     * Entries for the selected pack only; onIconPackLoaded and getIconEntries compare package
     * names before touching them.
     */
    private var iconEntries: List<IconEntryList>? = null

    init {
        context.packageManager
        // The size type comes from preferences, falling back to the resource default.
        iconSize = getIconSizeDimension(getIconSizeType())
        iconDensity = densityBucket(iconSize)
        // getIdentifier returns 0 when the resource is missing.
        iconMaskResId = Resources.getSystem().getIdentifier("config_icon_mask", "string", "android")
        // Uses the path saved by the last refreshIconShape, or the squircle path, which matches
        // the default shape value 3.
        val shapePath = preferences.getString(KEY_ADAPTIVE_ICON_SHAPE_PATH, null)
            ?: "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
        shapePathString.set(shapePath)
        // The Path is parsed once here, so cachedShapePath can hand out a ready object without
        // parsing again.
        shapePathCache.set(PathParser.createPathFromPathData(shapePath))
    }

    /**
     * Maps the stored shape value to path data; only value 1 depends on the device, through the
     * system mask.
     */
    private fun currentShapePath(): String =
        when (getIconShape()) {
            1 -> defaultShapePath()
            2 -> "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
            3 -> "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
            4 -> "M50,0L80,0 A20,20,0,0 1 100,20 L100,80 A20,20,0,0 1 80,100 L20,100 A20,20,0,0 1 0,80 L 0,20 A20,20,0,0 1 20,0z"
            else -> throw SwitchCaseException(getIconShape())
        }

    // System icon mask, or a circle where the system has none
    private fun defaultShapePath(): String =
        if (0 == iconMaskResId) "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0" else context.resources.getString(iconMaskResId)

    /**
     * Stored shape values run from 1 to 4, and 3 is the default; any other value makes the mappers
     * below throw.
     */
    private fun getIconShape(): Int = preferences.getInt(KEY_ICON_SHAPE, 3)

    private fun getIconSizeType(): Int = preferences.getInt(KEY_ICON_SIZE_TYPE, getDefaultIconSizeType())

    fun getDefaultIconSizeType(): Int = context.resources.getInteger(R.integer.default_icon_size_type)

    private fun iconShapeRes(shape: Int): Int =
        when (shape) {
            1 -> R.string.icon_shape_system
            2 -> R.string.icon_shape_circle
            3 -> R.string.icon_shape_squircle
            4 -> R.string.icon_shape_rounded_square
            else -> throw SwitchCaseException(shape)
        }

    fun getIconPackPackage(): String? = preferences.getString(KEY_ICON_PACK_PACKAGE, null)

    /**
     * Accepts size types -1 through 6 and returns a pixel size from the matching dimension
     * resource; any other type throws.
     */
    fun getIconSizeDimension(type: Int): Int =
        context.resources.getDimensionPixelSize(
            when (type) {
                -1 -> R.dimen.app_icon_size_a
                0 -> R.dimen.app_icon_size_b
                1 -> R.dimen.app_icon_size_c
                2 -> R.dimen.app_icon_size_d
                3 -> R.dimen.app_icon_size_e
                4 -> R.dimen.app_icon_size_f
                5 -> R.dimen.app_icon_size_g
                6 -> R.dimen.app_icon_size_h
                else -> throw SwitchCaseException(type)
            }
        )

    /**
     * Neither saves the type nor refreshes icons, and renderers made earlier keep the size and
     * density they were given.
     */
    fun setIconSize(type: Int) {
        iconSize = getIconSizeDimension(type)
        iconDensity = densityBucket(iconSize)
    }

    /**
     * Compares the current string with the freshly computed one, so an unchanged shape does
     * nothing unless force is set.
     */
    fun refreshIconShape(launcher: LauncherComponent, force: Boolean = false) {
        val oldShape = shapePathString.get()
        val newShape = currentShapePath()
        when {
            oldShape != newShape || force -> {
                // System state is reset before the new path is published.
                SystemStateTracker.resetSystemState(launcher)
                val editor = preferences.edit()
                editor.putString(
                    KEY_ADAPTIVE_ICON_SHAPE_PATH,
                    newShape,
                )
                // apply writes asynchronously, but the in-memory references are updated right
                // after, so readers see the new shape at once.
                editor.apply()
                shapePathString.set(newShape)
                shapePathCache.set(PathParser.createPathFromPathData(newShape))
                // The refresh runs in the launcher's coroutine scope after both references hold
                // the new shape.
                launcher.launch { IconRefresher(launcher, IconRefresher.Target.ALL_ICONS, false).refresh() }
            }
        }
    }

    fun showShapeDialog(launcher: LauncherComponent) {
        launcher.dialogManager.showDialog(
            ItemDialogModel<Int>(launcher) { val dialog = this
                val renderer = createShapeRenderer()
                dialog.setTitleRes(R.string.icon_shape)
                // The notice appears only once an icon pack spec has been loaded.
                if (iconSpec != null) dialog.setMessageRes(R.string.icon_shape_notice)
                listOf(
                    2, // circle
                    3, // squircle
                    4, // rounded square
                    1, // system
                ).forEach { value ->
                    val icon = when (value) {
                        // The system option has no preview icon, so its loader returns null.
                        1 -> null
                        2 -> R.drawable.ic_circle_24dp
                        3 -> R.drawable.ic_squircle_24dp
                        4 -> R.drawable.ic_rounded_rectangle_24dp
                        else -> throw SwitchCaseException(getIconShape())
                    }
                    dialog.addOption(
                        value = value,
                        titleRes = iconShapeRes(value),
                        summaryRes = if (value == 3) R.string.option_default else 0,
                        iconLoader = {
                            icon?.let {
                                val drawable = ContextCompat.getDrawable(context, it)
                                StyleHelper.applyTint(
                                    drawable,
                                    ContextCompat.getColor(context, R.color.on_background_light),
                                )
                                // Each preview is redrawn through the renderer, following the
                                // current reshape preference.
                                renderer.render(drawable, reshapeNonAdaptiveIcons())
                            }
                        },
                    )
                }
                val shape = getIconShape()
                dialog.setSelected(shape)
                val reshape = reshapeNonAdaptiveIcons()
                // Int.MIN_VALUE marks the reshape switch among the selected values
                dialog.addSwitch(
                    value = Int.MIN_VALUE,
                    titleRes = R.string.icon_shape_reshape_toggle_title,
                    summaryRes = R.string.icon_shape_reshape_toggle_summary,
                    checked = reshape,
                )
                // The selection holds one shape value plus Int.MIN_VALUE when the switch is on;
                // first throws NoSuchElementException if only the switch value is present.
                dialog.setOnChangeListener { selected ->
                    val newReshape = selected.contains(Int.MIN_VALUE)
                    val newShape = selected.first { it != Int.MIN_VALUE }
                    when {
                        // Nothing is written or refreshed when neither the shape nor the switch
                        // changed.
                        shape == newShape && reshape == newReshape -> Unit
                        else -> {
                            launcher.preferences.edit {
                                putInt(KEY_ICON_SHAPE, newShape)
                            }
                            launcher.preferences.edit {
                                putBoolean(KEY_RESHAPE_NON_ADAPTIVE_ICONS, newReshape)
                            }
                            // force is needed because toggling reshape alone leaves the path
                            // string unchanged, and the comparison would skip the refresh.
                            refreshIconShape(launcher = launcher, force = true)
                        }
                    }
                }
            })
    }

    fun usesRoundIcons() = preferences.getBoolean(KEY_USE_ROUND_ICONS, false)

    fun createShapeRenderer(): ShapeRenderer =
        ShapeRenderer(
            context = context,
            iconManager = this,
            userProfiles = userProfiles,
            iconDensity = iconDensity,
            iconSize = iconSize,
        )

    fun getIconDensity(): Int = iconDensity

    fun getShapeNameRes() = iconShapeRes(getIconShape())

    /**
     * Under the lock, only the caller that flips the flag from false to true resolves the pack;
     * later callers get the cached spec, null included, until setIconPack clears the flag.
     */
    fun loadIconSpec(): IconSpec? {
        synchronized(this) {
            val loading = iconPackLoading.getAndSet(true)
            when {
                loading ->
                    return iconSpec
                else -> {
                    iconSpec = resolveIconSpec(getIconPackPackage())
                    return iconSpec
                }
            }
        }
    }

    /**
     * Defaults to true when the preference was never set.
     */
    fun reshapeNonAdaptiveIcons(): Boolean =
        preferences.getBoolean(KEY_RESHAPE_NON_ADAPTIVE_ICONS, true)

    fun onShapeRelevantChange(launcher: LauncherComponent) {
        when {
            // Only the system shape can change from outside, so other shapes return early; the
            // unforced refresh then acts only if the mask string differs.
            getIconShape() != 1 -> return
            else -> refreshIconShape(launcher)
        }
    }

    fun onIconPackLoaded(pack: IconPackData, list: List<IconEntryList>) {
        when {
            // Loads for a pack that is no longer selected are dropped.
            getIconPackPackage() == pack.packageName ->
                iconEntries = list
        }
    }

    /**
     * Sets width and height to the same value, so the view is always square.
     */
    fun setViewSize(view: View, height: Int = iconSize) {
        val params = view.layoutParams
        params.height = height
        params.width = height
        view.layoutParams = params
    }

    fun scaleViewToIcon(view: View) {
        // For example, with iconSize 96 the side becomes 96 × 0.9167 = 88.0, truncated to 88.
        setViewSize(view, (iconSize * 0.9167).toInt())
    }

    fun resolveIconSpec(pack: String?): IconSpec? {
        return when (pack) {
            // With no pack selected, no spec is built.
            null -> null
            "~dots~" -> DotsIconPack(context)
            else -> try {
                // Any exception while parsing the pack yields null, the same as no pack.
                IconPackManager.parseAppFilter(context, pack)
            } catch (_: Exception) {
                null
            }
        }
    }

    fun setIconPack(launcher: LauncherComponent, info: IconPackInfo?): Job {
        // Clearing the flag makes the next loadIconSpec resolve the new pack instead of returning
        // the old spec.
        iconPackLoading.set(false)
        preferences.edit {
            // Putting null removes the key, so a null info clears the stored pack and label.
            putString(KEY_ICON_PACK_PACKAGE, info?.packageName)
            putString(KEY_ICON_PACK_LABEL, info?.label)
        }
        iconEntries = null
        // Returns the refresh Job so callers can wait for it or cancel it.
        return launcher.launch { IconRefresher(launcher, IconRefresher.Target.APP_ICONS_WITHOUT_LAUNCHER_ICON).refresh() }
    }

    fun getIconEntries(pack: IconPackData): List<IconEntryList>? {
        when {
            getIconPackPackage() == pack.packageName -> return iconEntries
            else -> return null
        }
    }

    companion object {
        private const val KEY_ADAPTIVE_ICON_SHAPE_PATH = "dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH"
        private const val KEY_ICON_SIZE_TYPE = "dralalio.launcher.key.ICON_SIZE_TYPE"
        private const val KEY_ICON_SHAPE = "dralalio.launcher.key.ICON_SHAPE"
        private const val KEY_ICON_PACK_PACKAGE = "dralalio.launcher.key.ICON_PACK_PACKAGE"
        private const val KEY_ICON_PACK_LABEL = "dralalio.launcher.key.ICON_PACK_LABEL"
        private const val KEY_USE_ROUND_ICONS = "dralalio.launcher.key.USE_ROUND_ICONS"
        private const val KEY_RESHAPE_NON_ADAPTIVE_ICONS = "dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS"

        /**
         * Shared by all instances and written by init and refreshIconShape; before any IconManager
         * exists both references are empty.
         */
        private val shapePathString: AtomicReference<String> = AtomicReference()
        private val shapePathCache: AtomicReference<Path> = AtomicReference()

        /**
         * Parses a new Path on each call, so callers may change it without affecting the shared
         * cached Path.
         */
        fun parseShapePath(): Path = PathParser.createPathFromPathData(shapePathString.get())

        fun shapeSource(): AtomicReference<String> = shapePathString

        fun decodeBitmapIcon(bytes: ByteArray?): BitmapIconDrawable? =
            if (null == bytes) null
            else (try {
                // A decode that fails, by returning null or throwing, leads to a null result
                // instead of a drawable.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
            } catch (_: Exception) {
                null
            })?.let {
                BitmapIconDrawable(it)
            }

        fun toBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            }
            if (drawable is BitmapIconDrawable) {
                return drawable.bitmap()
            }
            if (drawable is BitmapDrawable) {
                // Returns the drawable's own bitmap object when it has one.
                drawable.bitmap?.let {
                    return it
                }
            }
            // Drawables with no intrinsic size, which report a value of 0 or below, are drawn into
            // a 1×1 bitmap.
            return if (0 < drawable.intrinsicWidth && 0 < drawable.intrinsicHeight) {
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            } else {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }?.apply {
                Canvas(this).apply {
                    // This changes the drawable's bounds to match the new bitmap.
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(this)
                }
            }
        }

        /**
         * Returns the single shared Path, so a change made by one caller is seen by all of them.
         */
        fun cachedShapePath(): Path = shapePathCache.get()

        fun encodePng(bitmap: Bitmap): ByteArray? {
            try {
                // The buffer starts at the uncompressed ARGB size, for example 96 × 96 × 4 = 36864
                // bytes for a 96-pixel icon.
                return ByteArrayOutputStream((bitmap.width * bitmap.height * 4)).run {
                    // For PNG, which is lossless, the quality value of 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, this)
                    flush()
                    close()
                    toByteArray()
                }
            } catch (e: IOException) {
                // On a write failure the error is logged and null is returned.
                Logger.e(e, "Could not write bitmap")
            }
            return null
        }

        // Smallest density bucket whose 48dp icon is at least px pixels, else the largest
        fun densityBucket(px: Int): Int {
            val buckets = intArrayOf(
                DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_TV,
                DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH,
                DisplayMetrics.DENSITY_XXXHIGH,
            )
            val dpPer48 = 48f
            // The fold walks the buckets from largest to smallest, and each one that fits
            // overwrites the result, so the last overwrite is the smallest fit. For px 144, 48 ×
            // 480 / 160 = 144 fits and 48 × 320 / 160 = 96 does not, giving 480; for px 200
            // nothing fits and 640 remains.
            return (buckets.size - 1).downTo(0).fold(buckets.last()) { acc, index ->
                when {
                    buckets[index] * dpPer48 / DisplayMetrics.DENSITY_DEFAULT >= px -> buckets[index]
                    else -> acc
                }
            }
        }
    }
}
