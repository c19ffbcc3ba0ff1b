package dralalio.launcher.core

import dralalio.launcher.savesystem.Database

/**
 * Every property is read once, when the snapshot is built.
 */
class DatabaseSnapshot(val database: Database) {
    /**
     * A null version becomes 0.
     */
    val dbVersion = database.info.version ?: 0
    val entries = database.info.entries
    val shortcuts = database.shortcutStore.getShortcuts()
    val widgets = database.widgetStore.items
    val groups = database.groupStore.getGroups(0)
    val purchases = database.purchaseStore.purchases
}
