package weather

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the icons of the model's items again after the icon shape or pack changed, then tells
 * the model which items changed so their views show the new icons.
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
        val items = launcher.preferenceHelper.getItems()
        return when (target) {
            Target.ALL_ICONS -> items
            Target.APP_ICONS_WITHOUT_LAUNCHER_ICON -> items.filter {
                it.getModel().type == 0 && it.getOwner().packageName != launcher.context.packageName
            }
        }
    }

    suspend fun refresh() {
        val items = selectItems()
        if (items.isEmpty()) return
        if (clearFirst) {
            // The views show their placeholder until the new icon is loaded.
            items.forEach { it.setIcon(null) }
        }
        val icons = withContext(Dispatchers.IO) { items.map { it.loadIcon() } }
        items.forEachIndexed { index, item -> item.setIcon(icons[index]) }
        launcher.preferenceHelper.onItemsChanged(emptyList(), items, emptyList())
    }
}
