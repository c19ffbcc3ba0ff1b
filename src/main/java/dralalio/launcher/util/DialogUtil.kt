package dralalio.launcher.util

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.AppUpdateTask
import weather.PackageUser
import weather.ShortcutEntry
import weather.ShortcutKey
import weather.ItemInfo

object DialogUtil {

    fun showUsageDump(component: LauncherImpl) {
        component.launch {
            // The counting and sorting run on Dispatchers.Default so a long app list does not
            // block the UI. The dialog is built afterwards in the component's scope.
            val content = withContext(Dispatchers.Default) {
                val apps = component.database.appDao.all
                val usedApps = apps.filter {
                            it.usageCount != 0
                        }.sortedWith(UsageCountComparator())

                // The median usage of the used apps: the apps above it count as often used.
                val threshold = usedApps.getOrNull(usedApps.size / 2)?.usageCount ?: 0

                val often = "\noften: "+ usedApps.count { it.usageCount > threshold }
                // Apps with non-zero usage at or below the threshold count as occasional, so the
                // three counts add up to apps.size. For example, 10 apps with 6 used and 2 above
                // the threshold give often 2, occasionally 4 and rarely 4.
                val occasionally = "\noccasionally: "+(usedApps.size - usedApps.count { it.usageCount > threshold })

                "Number of ... used apps: " +
                        often +
                        " " +
                        occasionally +
                        "\n" +
                        "rarely: "+(apps.size - usedApps.size) +
                        "\n\n" +
                        "At least occasionally used (usage > $threshold means often used):" +
                        "\n" +
                        usedApps.joinToString("\n") { "${it.label} (${(it.usageCount)})" }
            }

            val title = component.context.getString(R.string.dialog_debug_dump_usage)
            component.dialogManager.requestDialog {
                setTitle(title)
                setMessage(content)
                // The shared text is exactly the message shown in the dialog.
                setButtonsRes(R.string.dialog_debug_button_share) { _, _ ->
                    ShareUtil.share(component.context, content, title, title)
                }
            }
        }
    }

    fun showBlacklistAddDialog(component: LauncherImpl, item: ItemInfo) {
        component.dialogManager.requestDialog {
            setTitle(item.getLabel())
            setImage(item.getIcon(), false)
            setMessageRes(R.string.app_options_app_list_blacklist_add_summary)

            setButtonsRes(R.string.app_options_blacklist_add
            ) {_, _ -> HideAppTask(component, item.getOwner()) }
        }
    }

    fun showCopyDialog(component: AppComponent, title: CharSequence, text: String) {
        component.dialogManager.requestDialog {
            setTitle(title)
            setMessage(text)
            setButtonsRes(R.string.dialog_debug_copy) { dialog, _ ->
                AppLauncher.run { dialog.context.copyToClipboard(text) }
            }
        }
    }

    // Orders apps by usage count, most used first.
    private class UsageCountComparator<T : ShortcutEntry>: Comparator<T> {
        override fun compare(first: T, second: T): Int {
            val secondCount = second.usageCount
            val firstCount = first.usageCount
            // Comparing second to first sorts in descending order. sortedWith is stable, so apps
            // with equal counts keep their loader order.
            return secondCount.compareTo(firstCount)
        }

    }
}

/**
 * Hides the app of [owner] from the app list: its rows get the hidden flag (the one
 * [weather.AppItem.isHidden] reads), and the model hears of the change.
 */
private class HideAppTask(core: LauncherImpl, owner: PackageUser) :
    AppUpdateTask(core, listOf(ShortcutKey(owner.packageName, core.userProfiles.serialOf(owner.user)))) {
    override fun update(key: ShortcutKey) {
        setFlag(key, FLAG_HIDDEN, true)
    }

    private companion object {
        const val FLAG_HIDDEN = 0x40
    }
}

/** How often the app was opened, as the database counts it. */
private val ShortcutEntry.usageCount: Int get() = usage()

private val ShortcutEntry.label: String get() = label()
