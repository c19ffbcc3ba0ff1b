package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.icon.IconProvider
import dralalio.launcher.R
import dralalio.launcher.scrollbar.ScrollbarSectionIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import weather.AddItem
import weather.BaseScreen
import weather.ListItemBase
import weather.LauncherAction
import weather.PackageUser
import weather.PinnedShortcutInfo
import weather.ScreenType
import weather.SectionAdapter
import weather.SectionDecoration

class ShortcutPreviewScreen(launcher: LauncherActivity) :
    BaseScreen(launcher, ScreenType.SHORTCUT_PREVIEW) {

    companion object {
        private const val MAX_APP_SHORTCUTS = 8
    }

    inner class PackageGroup(
        private val packageId: PackageUser,
        private val info: ApplicationInfo
    ) {

        private val rowModel: PackageRowModel = PackageRowModel(
            launcher,
            packageManager,
            info,
            packageId,
            sectionAdapter,
            iconProvider
        )

        private val label = rowModel.key

        private val shortcuts = ArrayList<PinnedShortcutInfo>(8)

        fun addShortcut(shortcut: PinnedShortcutInfo) {
            // Shortcuts past MAX_APP_SHORTCUTS for one package are silently dropped, so only the
            // first eight in source order are kept.
            if (shortcuts.size < MAX_APP_SHORTCUTS) shortcuts.add(shortcut)
        }

        fun items(): List<ListItemBase> {
            val items = ArrayList<ListItemBase>(
                1 + shortcuts.size
            )
            // The package header row always comes first, followed by one row per kept shortcut,
            // each tied to the header's activity.
            items.add(rowModel)
            for (shortcut in shortcuts) {
                items.add(ShortcutRow(launcher, shortcut, rowModel.activity))
            }
            return items
        }

        fun getLabel(): String = label
    }

    override val extras: AddItem = AddItem(
        context.getText(R.string.pref_add_shortcut)
    )
    val iconProvider: IconProvider = launcher.iconLoader.saveSystem
    val sectionAdapter = SectionAdapter(launcher)
    val packageManager: PackageManager = launcher.context.packageManager

    override val isInParentScope: Boolean
        get() {
            launcher.settings.versionInfo.preferences(LauncherAction.LAUNCH_SETTINGS)
            return true
        }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Grouping and sorting run off the main thread; only the finished index is handed to
        // setItems and setDecorations.
        val index = withContext(Dispatchers.Default) {
            val packages = HashMap<PackageUser, PackageGroup>()
            val shortcuts =
                launcher.shortcutSource.getStorageComponent(iconProvider)
            for (shortcut in shortcuts) {
                val packageId = shortcut.owner
                // Groups are keyed by PackageUser, so the same package under two users gives two
                // separate groups.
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
            val index = ScrollbarSectionIndex(launcher, 30)
            index.addItem(SectionDecoration(launcher, launcher.fileStore.versionInfo))
            // Sorting by label makes the order independent of HashMap iteration order.
            for (pkg in packages.values.sortedBy { it.getLabel() }) {
                for (item in pkg.items()) {
                    index.addItem(item)
                }
            }
            index
        }
        setItems(index.items)
        setDecorations(index.sections)
    }
}
