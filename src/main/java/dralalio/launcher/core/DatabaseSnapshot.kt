package dralalio.launcher.core

import dralalio.launcher.savesystem.Database

/**
 * Every property is read once, when the snapshot is built.
 */
class DatabaseSnapshot(val database: Database) {
    /**
     * The highest app id; 0 while there are no apps.
     */
    val maxAppId = database.appDao.maxId ?: 0
    val entries = database.appDao.all
    val shortcuts = database.shortcutDao.getPinned()
    val widgets = database.widgetDao.getAll()
    val groups = database.appDao.getFeed(0)
    val purchases = database.purchaseDao.getAll()
}
