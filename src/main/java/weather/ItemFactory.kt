/*
 * Being a fun interface, a lambda can serve as the factory.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * Makes the list row that shows an entry on a screen state.
 */
fun interface ItemFactory {
    fun createItem(screen: LauncherImpl, entry: ItemInfo): ListItemBase
}
