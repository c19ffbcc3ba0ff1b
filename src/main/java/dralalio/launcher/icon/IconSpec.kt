/*
 * Holds what one icon pack's appfilter yields and answers lookups from it. The component map gives
 * a drawable name per component string, and the three frame image names and the scale are passed
 * through as they are.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources

/**
 * What an icon pack's appfilter describes (see [IconPackManager.parseAppFilter]): the drawable
 * named for each component, and the back, front and mask images with the scale that
 * [IconComposer] uses to draw icons the pack does not have.
 */
open class IconSpec(
    val context: Context,
    private val resources: Resources,
    private val packageName: String,
    private val componentDrawables: Map<String, String>,
    private val backgroundName: String?,
    private val foregroundName: String?,
    private val maskName: String?,
    private val scale: Float
) {
    fun getResources(): Resources = resources

    fun getPackageName(): String = packageName

    /** The pack's drawable name for a component string such as "ComponentInfo{pkg/cls}", or null. */
    fun getDrawableName(component: String): String? = componentDrawables[component]

    /**
     * Each of the three frame image names is null when the spec holds none.
     */
    fun getBackgroundName(): String? = backgroundName

    fun getForegroundName(): String? = foregroundName

    fun getMaskName(): String? = maskName

    /** The share of the icon's size that the app icon takes inside the pack's frame. */
    fun getDensity(): Float = scale
}
