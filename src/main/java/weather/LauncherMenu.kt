/*
 * Wraps the launcher itself as an item for the current user. The label comes from the app's own
 * application info and is bound as both names, a tap opens the launcher's menu screen, and the
 * icon is the app's own.
 */
package weather

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Process
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NoneSection

/**
 * The launcher's own menu as an item (type 6), for example among the favourites: it shows the
 * launcher's name and icon and opens its settings.
 */
class LauncherMenu(launcher: AppComponent, id: Int) : ItemInfo(
    launcher,
    PackageUser(launcher.context.packageName, Process.myUserHandle()),
    ItemOperation(id, 6)
) {
    init {
        val label = launcher.context.applicationInfo.loadLabel(launcher.context.packageManager).toString()
        // This init block runs after ItemInfo's constructor, so bind fills in an item that is
        // already built.
        bind(id, label, label, null, 0, NoneSection(), 0, 0)
    }

    override fun launch(activity: LauncherImpl, sourceView: View?, listItem: ListItemBase?, options: Bundle?) {
        ScreenMenu.show(activity)
    }

    override fun loadIcon(): Drawable? = context.applicationInfo.loadIcon(context.packageManager)
}
