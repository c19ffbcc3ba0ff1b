/*
 * Builds the list screen of shortcut configuration entries, grouped by the package and user that
 * own them. Each refresh gathers the entries on a background dispatcher and buckets them into one
 * PackageGroup per PackageUser. Each group keeps at most eight entries. Groups are sorted by label
 * and flattened into a header row plus shortcut rows, after a leading spacer. The result is then
 * passed to updateList. Any change to the launcher's items starts a full rebuild.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.R
import dralalio.launcher.scrollbar.ScrollbarSectionIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.IconResource
import weather.ItemInfo
import weather.ListItemBase
import weather.ListScreen
import weather.PackageUser
import weather.Sanitizer
import weather.ScreenHeader
import weather.ScreenType
import weather.SpacerItem

class ShortcutPreviewScreen(launcher: LauncherImpl) :
    ListScreen(launcher, ScreenType.SHORTCUT_PREVIEW) {

    companion object {
        /**
         * Per-package cap: if a package offers ten entries, only the first eight in arrival order
         * are shown, and the other two are dropped without notice.
         */
        private const val MAX_APP_SHORTCUTS = 8
    }

    /**
     * Holds one package's header model and its kept shortcuts until the screen flattens them into
     * rows.
     */
    inner class PackageGroup(
        private val packageId: PackageUser,
        private val info: ApplicationInfo
    ) {

        /**
         * Uses the outer screen's packageManager, sanitizer and iconProvider, which are already
         * set because groups are only created during a refresh.
         */
        private val rowModel: PackageRowModel = PackageRowModel(
            launcher,
            packageManager,
            info,
            packageId,
            sanitizer,
            iconProvider
        )

        /**
         * Read once when the group is built; it is the sort key for ordering packages.
         */
        private val label = rowModel.key

        private val shortcuts = ArrayList<ItemInfo>(MAX_APP_SHORTCUTS)

        fun addShortcut(shortcut: ItemInfo) {
            if (shortcuts.size < MAX_APP_SHORTCUTS) shortcuts.add(shortcut)
        }

        fun items(): List<ListItemBase> {
            val items = ArrayList<ListItemBase>(
                1 + shortcuts.size
            )
            // The package header row always comes first, followed by one row per kept shortcut,
            // each tied to the header row.
            items.add(rowModel)
            for (shortcut in shortcuts) {
                items.add(ShortcutRow(launcher, shortcut, rowModel))
            }
            return items
        }

        fun getLabel(): String = label
    }

    override val header: ScreenHeader = ScreenHeader(
        context.getText(R.string.pref_add_shortcut)
    )
    override val placeholder: IconResource
        get() = IconResource(context, R.drawable.ic_search_24dp)
    val iconProvider: IconLoader = IconLoader(context)
    val sanitizer = Sanitizer(launcher)
    val packageManager: PackageManager = launcher.context.packageManager

    override suspend fun updateListAsync() {
        // Grouping and sorting run on Dispatchers.Default, and only the finished index comes back
        // to this coroutine.
        val index = withContext(Dispatchers.Default) {
            val packages = HashMap<PackageUser, PackageGroup>()
            val shortcuts =
                launcher.launcherApps.getShortcutConfigItems(null, iconProvider)
            for (shortcut in shortcuts) {
                val packageId = shortcut.getOwner()
                // A group is created on the first entry seen for each PackageUser. If the package
                // cannot be found, nothing is stored, so every later entry for it repeats the
                // lookup and is skipped as well.
                val pkgItem = packages[packageId] ?: run {
                    try {
                        val pkgInfo =
                            packageManager.getApplicationInfo(packageId.packageName, PackageManager.GET_META_DATA)
                        PackageGroup(packageId, pkgInfo).also {
                            packages[packageId] = it
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }
                }
                pkgItem?.addShortcut(shortcut)
            }
            val index = ScrollbarSectionIndex(launcher, ArrayList())
            // A spacer equal to the top inset comes first, so the first package row sits below the
            // inset.
            index.addItem(SpacerItem(launcher, launcher.layoutMetrics.topInset))
            // Packages are ordered by label; packages with equal labels keep HashMap iteration
            // order, which is not fixed.
            for (pkg in packages.values.sortedBy { it.getLabel() }) {
                for (item in pkg.items()) {
                    index.addItem(item)
                }
            }
            index
        }
        updateList(index.items)
    }

    /** Any change to the launcher's items may change the shortcuts on offer, so the list is built again. */
    override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>) {
        // Launches a fresh rebuild on the launcher's scope, so this callback returns without
        // waiting for it.
        launcher.launch { updateListAsync() }
    }
}
