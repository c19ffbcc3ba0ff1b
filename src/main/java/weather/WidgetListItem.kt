/*
 * Passes all three constructor arguments to ItemInfo and keeps the app component and owner again
 * as protected JvmField fields, so subclasses, Java ones included, read them directly without
 * getters.
 */
package weather

import dralalio.launcher.core.AppComponent

/**
 * Base of the launcher items backed by a row of the Widget table. It hands its subclasses the app
 * component, the package and user the widget belongs to, and the item operation that names the
 * row ([itemInfo], type 1).
 */
abstract class WidgetListItem(
    appComponent: AppComponent,
    owner: PackageUser,
    val itemInfo: ItemOperation
) : ItemInfo(appComponent, owner, itemInfo) {

    @JvmField
    protected val launcher: AppComponent = appComponent

    @JvmField
    protected val owner: PackageUser = owner
}
