/*
 * Describes a button entry that is available and unpinned, with a label taken from a string
 * resource. Its icon is built once, at construction, from an outlined drawable plus the
 * wallpaper's primary body text color and primary color.
 */
package weather

import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent

class NiagaraButtonEntry internal constructor(component: CoreComponent) : ButtonEntry {

    override val isAvailable = true
    override val isPinned = false
    override val label =
            component.context.getString(R.string.niagara_button)
    override val preview: Drawable
        get() = throw UnsupportedOperationException()
    override val icon: Drawable =
            component.context.let { context ->
                val colors = component.settingsLoader.wallpaperColors
                NiagaraIcon(context,
                    ContextResources.getDrawable(context, R.drawable.ic_niagara_outlined),
                        colors.primaryBodyTextColor,
                        colors.primaryColor
                )
            }

}
