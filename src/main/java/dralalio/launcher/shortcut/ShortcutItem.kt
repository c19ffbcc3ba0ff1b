/*
 * Describes an app or activity as a list item that cannot be launched, whose label and icon come
 * from one of two platform sources. The base constructor derives the owning package and user from
 * the component and binds the label; each nested subclass supplies the component, label and raw
 * icon from its source, and passes that icon through the icon loader for the owner's user.
 */
package dralalio.launcher.shortcut

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.scrollbar.NavItem
import weather.AppSource
import weather.ItemInfo
import weather.ItemOperation
import weather.ListItemBase
import weather.PackageUser

abstract class ShortcutItem(
    appComponent: AppComponent,
    val component: AppSource,
    label: CharSequence,
    itemType: Int,
    private val iconLoader: IconLoader
) : ItemInfo(appComponent, PackageUser(component.packageName, component.user), ItemOperation(itemType, 5)) {
    init {
        setup(itemType, label)
    }
    /**
     * Launching is not supported, so any call throws.
     */
    override fun launch(host: LauncherImpl, view: View?, item: ListItemBase?, options: Bundle?) {
        throw UnsupportedOperationException()
    }

    /**
     * Adapts the icon for the user from getOwner(), which the constructor took from the component.
     */
    protected fun adaptIcon(icon: Drawable): Drawable {
        return iconLoader.adapt(icon, getOwner().user)
    }

    /**
     * Labels that are not a String, such as styled text, are converted with toString before
     * binding.
     */
    fun setup(itemType: Int, label: CharSequence) {
        bind(itemType, if (label is String) label else label.toString(), "#", null, 0, NavItem.none, 0, 0)
    }

    /**
     * The activity is attributed to the user handle from the app component's user profiles.
     */
    class ActivityShortcutItem(
        appComponent: AppComponent,
        private val activityInfo: ActivityInfo,
        private val packageManager: PackageManager,
        itemType: Int,
        iconLoader: IconLoader
    ) : ShortcutItem(appComponent, AppSource(activityInfo.packageName, activityInfo.name, appComponent.userProfiles.userHandle), activityInfo.loadLabel(packageManager), itemType, iconLoader) {
        override fun loadIcon(): Drawable {
            return adaptIcon(activityInfo.loadIcon(packageManager))
        }
    }

    class LauncherShortcutItem(
        appComponent: AppComponent,
        val launcherInfo: LauncherActivityInfo,
        itemType: Int,
        iconLoader: IconLoader
    ) : ShortcutItem(appComponent, AppSource(launcherInfo), launcherInfo.label, itemType, iconLoader) {
        /**
         * Requests the icon at the current display density.
         */
        override fun loadIcon(): Drawable {
            return adaptIcon(launcherInfo.getIcon(context.resources.displayMetrics.densityDpi))
        }
    }
}
