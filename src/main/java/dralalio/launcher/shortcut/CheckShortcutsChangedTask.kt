/*
 * Finds the package-and-user pairs whose shortcuts differ between the database's saved summaries
 * and the currently pinned shortcuts. Creating the object starts the work: init runs the
 * comparison on the IO dispatcher within the given scope, then passes any non-empty result to the
 * listener.
 */
package dralalio.launcher.shortcut

import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ShortcutKeyList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.AppShortcutsCallback
import weather.ShortcutKey

class CheckShortcutsChangedTask(
    private val scope: AppComponent,
    val listener: ShortcutManager,
    private val launcherApps: AppShortcutsCallback
) {
    init {
        scope.launch {
            // The DAO and pinned-shortcut reads block, so they run on IO; the result returns to
            // the scope's own context before the listener is called.
            val changedPackageUserList = withContext(Dispatchers.IO) {
                computeChangedShortcuts()
            }
            // An empty result sends no callback.
            if (changedPackageUserList.isNotEmpty()) {
                listener.onPendingKeysReady(changedPackageUserList)
            }
        }
    }

    fun computeChangedShortcuts(): ShortcutKeyList<ShortcutKey> {
        val shortcutDao = scope.database.shortcutDao
        val changedKeys = ShortcutKeyList<ShortcutKey>()

        val changed = ArrayList<AppShortcutInfo>()
        val saved = ArrayList(shortcutDao.getSummaries())
        val pinned = ArrayList(launcherApps.getAllPinnedShortcuts())

        // A saved shortcut counts as changed if no pinned one matches it or the match has another version;
        // pinned shortcuts left without a match count as changed too
        saved.forEach { savedShortcut ->
            var matchIndex = -1
            for ((index, pinnedShortcut) in pinned.withIndex()) {
                if (savedShortcut.id != pinnedShortcut.id ||
                    savedShortcut.packageName != pinnedShortcut.packageName ||
                    savedShortcut.userId != pinnedShortcut.userId
                ) {
                    continue
                } else {
                    // For example, saved a@5 against pinned a@7 records the pinned copy as
                    // changed, while equal timestamps record nothing.
                    if (savedShortcut.timestamp != pinnedShortcut.timestamp) {
                        changed.add(pinnedShortcut)
                    }
                    matchIndex = index
                    break
                }
            }
            if (matchIndex >= 0) {
                // Removing the match pairs each pinned shortcut with at most one saved summary, so
                // whatever remains after the loop was claimed by none.
                pinned.removeAt(matchIndex)
            } else {
                changed.add(savedShortcut)
            }
        }

        if (pinned.isNotEmpty()) {
            changed.addAll(pinned)
        }

        // Only package and user are kept: saved {a@1} with pinned {a@2, b@1} yields keys for a's
        // and b's package-user pairs.
        changed.forEach { shortcut ->
            changedKeys.add(ShortcutKey(shortcut.packageName, shortcut.userId))
        }

        return changedKeys
    }
}
