/*
 * Wraps one Sesame shortcut action as a launcher list item that can be bound, given an icon and
 * launched. The constructor attributes the item to the shortcut's package, or to
 * "ninja.sesame.app.edge" when that is null, under the component's user handle. It keys both the
 * item operation and the bound label to the hash of the action's category. Launching either asks
 * for the phone-call permission and stops, or starts the action's own intent.
 */
package dralalio.launcher.sesame

import android.Manifest
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.util.FeatureFlags
import kotlinx.coroutines.launch
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import weather.DragSupport
import weather.ItemOperation
import weather.ListItemBase
import weather.ItemInfo
import weather.PackageUser

class SesameActionConfigInfo(
        component: AppComponent,
        val shortcut: SesameShortcut,
        val action: ShortcutAction
): ItemInfo(component, PackageUser(
    shortcut.packageName ?: "ninja.sesame.app.edge",
    component.userProfiles.userHandle
),
    ItemOperation((action.category.hashCode()), 4)
) {

    init {
        // Construction fails with IllegalArgumentException for the "open" category, so this type
        // only holds other categories.
        require(action.category != "open")
        // The label id is the same category hash given to ItemOperation, for example
        // "call".hashCode() for call actions, so both stay tied to the category.
        setupLabel(action.category.hashCode())
    }

    override val isDraggable get() = DragSupport.isDragEnabled()


    override fun loadIcon(): Drawable? {
        return IconResolver.getCategoryIcon(getLauncher(), action.category, shortcut.packageName)
    }

    override fun launch(host: LauncherImpl, view: View?, item: ListItemBase?, bundle: Bundle?) {
        val navigator = host.navigator
        if (action.category == "call" && !FeatureFlags.callBlocked) {
            // Without the call permission, ask for it and do not start the action this time
            if (FeatureFlags.callEnabled
                    && !navigator.hasPermission(Manifest.permission.CALL_PHONE)
                    && navigator.canRequest()) {
                host.launch {
                    navigator.requestPermission(Manifest.permission.CALL_PHONE)
                }
                return
            }
        }

        // setFlags replaces any flags the action's intent already carried with exactly these two.
        val intent = action.intent
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
        host.context.startActivity(intent)
    }

    fun setupLabel(id: Int) {
        // A null label is bound as an empty string.
        val label = action.label ?: ""
        bind(id,
            label, "#", null, 0,
            NavItem.none, 0, 0)
    }


}
