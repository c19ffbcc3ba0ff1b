/*
 * Represents one launchable app entry, built from a ShortcutEntry whose flags, user serial, icon
 * colour and labels are copied in by bindInfo. The user handle is resolved from the entry's
 * serial, falling back to this process's user, and componentInfo carries that user. Launching
 * starts the cached main intent directly for the current profile and otherwise goes through
 * launcherApps. The same item can also open the app's usage settings, its details page, or an
 * uninstall request.
 */
package weather

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.LazyFactory
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.LabelSection
import shared.applyLaunchFlags
import shared.boundsOnScreen

class AppItem(
        appComponent: AppComponent,
        entry: ShortcutEntry
) : ItemInfo(appComponent, PackageUser(entry.packageName(), appComponent.userProfiles.handleOf(entry.userSerial()) ?: Process.myUserHandle()), ItemOperation(entry.id(), 0)) {

    /**
     * Built from getOwner().user, so it carries the fallback user when the serial did not resolve
     * to a handle.
     */
    val componentInfo = AppSource(entry.packageName(), entry.className(), getOwner().user)

    /**
     * Created once and reused, so launch overwrites its source bounds on every call.
     */
    val mainIntent by LazyFactory.create(this::createMainIntent)

    // Only offered when some activity resolving the intent reports non-zero application flags.
    private val usageSettingsIntent by LazyFactory.create {
        // A null result makes hasUsageSettings false and sends launchFromView to the not-supported
        // message.
        if (!FeatureFlags.usageSettingsAvailable) return@create null

        val usageIntent = Intent(Settings.ACTION_APP_USAGE_SETTINGS)
                .putExtra(Intent.EXTRA_PACKAGE_NAME, componentInfo.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val activities = context.packageManager.queryIntentActivities(usageIntent, 0)
        if (activities.any { (it?.activityInfo?.applicationInfo?.flags ?: 0) != 0 }) usageIntent else null
    }

    // When true the main intent is started directly instead of going through the host.
    private val launchDirectly = appComponent.userProfiles.isCurrentUser(componentInfo.user)

    var userSerial = 0L
        private set
    private var flags = 0

    /**
     * The colour stored with the app's icon; 0 when none is known.
     */
    var color = 0
        private set
    private var isSystemApp: Boolean = false

    val hasSystemApp: Boolean
        get() = isSystemApp

    /**
     * Must stay below the property initializers above, since bindInfo reads componentInfo and
     * writes flags, isSystemApp and color.
     */
    init {
        bindInfo(entry)
    }

    val isShortcut: Boolean
        get() = isLoadable

    /**
     * The icon is looked up by the model id; a missing icon, a failed decode or any thrown
     * exception all give null.
     */
    override fun loadIcon(): Drawable? = try {
        (getLauncher().database.appDao.getIcon(getModel().id))
                ?.let {
                    IconManager.decodeBitmapIcon(it)?.apply {
                        setIsVisibleInMenu(this@AppItem.isVisibleInMenu())
                    }
                }
    } catch (e: Exception) {
        null
    }

    fun bindInfo(entry: ShortcutEntry) {
        // Package and class are fixed at construction, so a rebind may only refresh flags, serial,
        // colour and labels; a different component throws IllegalArgumentException.
        require(componentInfo.packageName == entry.packageName()
                && componentInfo.className == entry.className()) {
            "Component name doesn't match: ${componentInfo.component} vs " +
                    ComponentName(entry.packageName(), entry.className())
        }

        // For example, flags 0x48 make the app a system app, so isRemovable is false, and bit 0x40
        // also makes isHidden true.
        isSystemApp = entry.flags() and 8 != 0
        flags = entry.flags()
        userSerial = entry.userSerial()
        color = entry.iconColor()

        // The section is the first character of the sort label in upper case; an empty sort label
        // gives an empty section.
        bind(entry.id(), entry.label(), entry.sortLabel(), null,
            entry.itemRank(), LabelSection(entry.sortLabel().take(1).uppercase()),
            entry.itemPriority(), entry.itemPosition())
    }

    override val isRemovable: Boolean
        get() = !hasSystemApp

    /**
     * Loadable only when neither bit of 0x300 is set: flags 0x100 gives false, flags 0x80 gives
     * true.
     */
    override val isLoadable: Boolean
        get() = flags and 0x300 == 0

    override val isPersistable: Boolean
        get() = true

    override val isDraggable: Boolean
        get() = true

    override fun onInflate(launcher: LauncherImpl, sourceBounds: Rect?, options: Bundle?) {
        launcher.launcherApps.startAppDetails(
                componentInfo, sourceBounds, options)
    }

    override fun launch(launcher: LauncherImpl, sourceView: View?, item: ListItemBase?,
                        options: Bundle?) {
        try {
            // Only items in the current user's profile take the direct path; other profiles are
            // started through launcherApps with the component's user.
            if (launchDirectly) {
                mainIntent.setSourceBounds(sourceView?.boundsOnScreen)
                ActivityStarter.start(
                        context, mainIntent, options)
            } else {
                launcher.launcherApps.startMainActivity(
                        componentInfo, sourceView?.boundsOnScreen, options)
            }

            // Reached only when the start call did not throw, so a failed launch never calls
            // launchItem.
            if (item != null) launchItem(launcher, item)
        } catch (e: Exception) {
            // A failed non-loadable item with a view opens its popup; every other failure shows
            // the generic launch error.
            if (!isLoadable && sourceView != null) {
                ItemPopup.show(launcher, sourceView, this)
            } else {
                ErrorReporter.showLaunchError(context)
            }
        }
    }

    fun launchFromView(sourceView: View) {
        val intent = usageSettingsIntent
        if (intent != null) {
            applyLaunchFlags(intent)
            intent.sourceBounds = sourceView.boundsOnScreen
            // Options come from the view when the helper returns them, otherwise from the default
            // bundle for the context.
            val options = sourceView.run { ActivityOptionsHelper.fromView(this) }
                    ?: ActivityOptionsHelper.defaultBundle(context)

            try {
                context.startActivity(intent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showLaunchError(context)
            } catch (e: Exception) {
                ErrorReporter.reportError(context, e)
            }
        } else {
            ErrorReporter.showNotSupported(context)
        }
    }

    override fun onActivate(launcher: LauncherImpl) {
        // The first attempt uses ACTION_DELETE for the component's user; if no activity handles
        // it, ACTION_UNINSTALL_PACKAGE is tried without the user extra.
        val appPackage = Uri.parse("package:${componentInfo.packageName}")
        try {
            context.startActivity(Intent(Intent.ACTION_DELETE, appPackage)
                    .setData(Uri.fromParts("package", componentInfo.packageName, componentInfo.className))
                    .putExtra(Intent.EXTRA_USER, componentInfo.user)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, appPackage)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showLaunchError(context)
                e.logException()
            }
        }
    }

    fun hasUsageSettings() = usageSettingsIntent != null

    fun isVisibleInMenu(): Boolean {
        // Hidden from the menu when any bit of 0x580 is set: flags 0x100 gives false, flags 0x40
        // gives true.
        return !(0x580 and flags != 0)
    }

    override val isHidden: Boolean get() {
        return flags and 0x40 != 0
    }

    private fun createMainIntent() =
            Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(componentInfo.component)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
}
