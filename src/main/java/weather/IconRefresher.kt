/*
 * Picks the model's items and, if asked, blanks their icons first. On the IO dispatcher it
 * rebuilds each app's stored icon and reloads every item's icon. Then, back on the caller's
 * context, it sets the icons and reports the items to the model as changed.
 */
package weather

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.AppIconRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the apps' icons again after the icon shape or pack changed, loads the icons of the model's
 * items, then tells the model which items changed so their views show the new icons.
 */
class IconRefresher(
    private val launcher: LauncherComponent,
    private val target: Target,
    private val clearFirst: Boolean = true
) {
    enum class Target {
        /** Every item's icon. */
        ALL_ICONS,

        /** The apps' icons, except the launcher's own, which no icon pack changes. */
        APP_ICONS_WITHOUT_LAUNCHER_ICON
    }

    private fun selectItems(): List<ItemInfo> {
        val items = launcher.launcherModel.getItems()
        return when (target) {
            Target.ALL_ICONS -> items
            Target.APP_ICONS_WITHOUT_LAUNCHER_ICON -> items.filter {
                // Type 0 is an app (see ItemOperation). Comparing the owner's package with the
                // launcher's own package drops the launcher's item.
                it.getModel().type == 0 && it.getOwner().packageName != launcher.context.packageName
            }
        }
    }

    suspend fun refresh() {
        val items = selectItems()
        // With nothing selected, no icon is cleared and the model gets no change event.
        if (items.isEmpty()) return
        if (clearFirst) {
            // The views show their placeholder until the new icon is loaded.
            items.forEach { it.setIcon(null) }
        }
        val icons = withContext(Dispatchers.IO) {
            val builder = ItemBuilder(launcher)
            val repository = AppIconRepository(launcher)
            // map keeps the items' order, so icons[index] below belongs to items[index]. For each
            // app, rebuild runs before loadIcon.
            items.map {
                if (it is AppItem) rebuild(it, builder, repository)
                it.loadIcon()
            }
        }
        items.forEachIndexed { index, item -> item.setIcon(icons[index]) }
        launcher.launcherModel.onItemsChanged(emptyList(), items, emptyList())
    }

    /**
     * Builds the app's icon again for the selected icon pack and shape (an app with its own custom
     * icon keeps it) and stores it in the app's row.
     */
    private fun rebuild(app: AppItem, builder: ItemBuilder, repository: AppIconRepository) {
        // An app whose activity or stored row can no longer be found keeps its old icon bytes.
        val info = launcher.launcherApps.getLauncherActivity(app.componentInfo) ?: return
        val record = repository.find(app.getModel().id) ?: return
        val (bytes, hash) = builder.appIcon(info, record.entry.id(), app)
        record.bytes = bytes
        record.hash = hash
        repository.save(record)
    }
}
