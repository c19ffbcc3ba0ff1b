/*
 * Turns a stored Shortcut row into a home item that can be launched, dragged and removed. loadFrom
 * copies the row's type, flags, label, usage and launch intents onto the item; the constructor
 * runs it once, and a later call reloads the same item in place. launch picks its path by type: a
 * platform shortcut, one or more parsed intents, an intent handed to the shortcut manager, or a
 * folder opened through the tiles. The icon is not kept on the item: loadIcon reads the row again
 * by id and decodes its stored bytes.
 */
package dralalio.launcher.shortcut

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.LabelSection
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import java.net.URISyntaxException
import kotlinx.coroutines.launch
import androidx.core.content.ContextCompat
import weather.ItemInfo
import weather.ItemOperation
import weather.ListItemBase
import weather.Logger
import weather.PackageUser
import shared.boundsOnScreen

/**
 * The owner's user handle comes from the row's user serial, falling back to
 * owner.userProfiles.userHandle when handleOf returns null.
 */
class ShortcutInfoItem(
    owner: AppComponent,
    entity: ShortcutEntity,
) : ItemInfo(owner, PackageUser(entity.packageName, owner.userProfiles.handleOf(entity.user) ?: owner.userProfiles.userHandle), ItemOperation(entity.id, 2)) {

    /**
     * These fields sit above the init block because Kotlin runs initializers and init blocks in
     * text order. A declaration moved below init would reset what loadFrom has just set, and
     * shortcutId would not yet be set when loadFrom compares against it.
     */
    var flags: Int = 0
        private set
    var type: Int = 0
        private set
    val shortcutId: String = entity.shortcutId
    /**
     * Pinned exactly when loadable.
     */
    val isPinned get() = isLoadable
    private var isEnabled = true
    private var intents: Array<Intent> = emptyArray()

    init { loadFrom(entity) }

    fun loadFrom(entity: ShortcutEntity) {
        // A reload must come from the same shortcut; a different id throws
        // IllegalArgumentException before anything is changed.
        require(entity.shortcutId == shortcutId) { "Shortcut id doesn't match" }
        type = entity.type
        flags = entity.flags
        // The label section is the normalized label's first character upper-cased, so "maps" gives
        // "M"; an empty normalized label gives an empty section.
        super.bind(entity.id, entity.label, entity.normalizedLabel, null, 0, LabelSection(entity.normalizedLabel.take(1).uppercase()), entity.usage, 0)

        // Flag bit 8 marks the shortcut disabled, and launch then shows the shortcut error instead
        // of starting anything.
        isEnabled = !((entity.flags and 8) == 8)

        // intent
        if (entity.launchIntents.isNotEmpty()) {
            // One URI per line; lines that fail to parse are dropped, so the array can hold fewer
            // intents than lines, or none.
            intents = entity.launchIntents.split("\n").mapIndexedNotNull { i, uriText ->
                try {
                    Intent.parseUri(uriText, 0).apply {
                        // Only the first intent gets FLAG_ACTIVITY_NEW_TASK; with startActivities
                        // the rest are stacked on top of it.
                        if (i == 0) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                } catch (ex: URISyntaxException) {
                    null
                }
            }.toTypedArray()
        }
    }

    // Asks for the call permission when an implicit call intent could not be started.
    private fun handleCallIntent(launcher: AppComponent, intent: Intent): Boolean {
        // All four must hold: new shortcuts off, runtime permissions present, an implicit intent
        // and the CALL action; any other SecurityException falls through to the caller's toast.
        if (!FeatureFlags.useNewShortcuts && FeatureFlags.hasRuntimePermissions && intent.component == null
            && intent.action == "android.intent.action.CALL"
        ) {
            val permissions = launcher.navigator
            // Returning false makes the caller show the error toast, both when the permission is
            // already held and when it can't be requested.
            if (permissions.hasPermission("android.permission.CALL_PHONE")) return false
            if (!permissions.canRequest()) return false
            // The request runs in the launcher's coroutine scope, so true comes back at once,
            // before the user has answered.
            launcher.launch {
                permissions.requestPermission("android.permission.CALL_PHONE")
            }
            return true
        }
        return false
    }

    override val isPersistable get() = true
    override val isDraggable get() = true
    override val isRemovable get() = true

    val isDynamic get() = (flags and 2) == 2
    val isFolder get() = type == 3
    /**
     * Bit 0x40 marks hidden, and bit 2 marks dynamic.
     */
    override val isHidden get() = (flags and 0x40) == 0x40

    /**
     * Any failure reading the saved info, or missing icon bytes, yields no icon.
     */
    override fun loadIcon(): Drawable? =
        try {
            // Reads the row anew on every call, looked up by the model id.
            getLauncher().database.shortcutDao.getById(getModel().id)
        } catch (ex: Exception) {
            null
        }?.iconBytes?.let {
            IconManager.decodeBitmapIcon(it)
        }

    override fun onActivate(component: LauncherImpl) {
        // The dialog text depends on isFolder; the removal runs only from the dialog's callback.
        openRemoveConfirmationDialog(if (isFolder) R.string.dialog_remove_folder else R.string.dialog_remove_shortcut) { _, _ ->
            component.shortcutManager.removeItem(this@ShortcutInfoItem)
        }
    }

    override fun launch(component: LauncherImpl, view: View?, parent: ListItemBase?, options: Bundle?) {
        // Checked before the type switch, so a disabled row of any type, folders included,
        // launches nothing.
        if (!isEnabled) {
            component.shortcutManager.showShortcutErrorMessage(this@ShortcutInfoItem)
            return
        }

        // The type picks the launch path, and any value outside 0..3 throws.
        when (type) {
            // With the new-shortcut flag off, type 0 does nothing.
            0 -> if (FeatureFlags.useNewShortcuts) {
                // launchItem runs only when startShortcut reports success.
                if (component.launcherApps.startShortcut(
                    getOwner().packageName,
                    shortcutId,
                    view?.boundsOnScreen,
                    ActivityOptionsHelper.fromView(view),
                    getOwner().user
                )) launchItem(component, parent)
            }
            1 -> try {
                // Exactly one intent goes through startActivity; any other count, zero included,
                // goes to startActivities.
                if (intents.size == 1) {
                    ContextCompat.startActivity(context, intents.single(), options)
                } else {
                    ContextCompat.startActivities(context, intents, options)
                }
                // Runs only when starting did not throw, so failed launches are not recorded.
                launchItem(component, parent)
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
                Logger.showErrorToast(context)
            } catch (ex: SecurityException) {
                // Only a single intent gets the call-permission retry; a started permission
                // request replaces the error toast.
                if (intents.size != 1 || !handleCallIntent(getLauncher(), intents.single())) {
                    ex.printStackTrace()
                    Logger.showErrorToast(context)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Logger.showErrorToast(context)
            }
            2 -> {
                // Type 2 needs exactly one intent; zero or several report an error and launch
                // nothing.
                if (intents.size != 1) return Logger.reportError(context, RuntimeException("no intent found"))

                component.shortcutManager.onIntentReceived(intents.single())
                launchItem(component, parent)
            }
            3 -> {
                // A folder opens from its view; with no view, only an open error is shown.
                if (view != null) component.tiles.onViewClick(this@ShortcutInfoItem, view)
                else Logger.showOpenError(context)
            }
            else -> throw SwitchCaseException(type)
        }
    }

    override fun toString() = "Hg/l3gm+ZuAGdVIL(${super.toString()} Pg/l3gm+ZuAGfw='$shortcutId')"
}
