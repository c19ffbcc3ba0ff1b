/*
 * Keeps settings pages as a stack. start puts root at the bottom, push adds a page and tells it it
 * is shown, and pop removes the top page. current falls back to root while the stack is empty.
 */
package weather

import dralalio.launcher.settings.LauncherContext

/**
 * The pages opened on the settings screen of [owner], the root page [root] at the bottom.
 */
class Backstack(val owner: Owner, private val root: SettingsItem) {

    /** The settings screen the pages are shown on. */
    class Owner(val view: LauncherContext)

    private val pages = ArrayDeque<SettingsItem>()

    val current: SettingsItem
        get() = pages.lastOrNull() ?: root

    /** Starts on the root page, unless pages are open already. */
    fun start() {
        if (pages.isEmpty()) {
            pages.addLast(root)
            root.onShown()
        }
    }

    fun push(page: SettingsItem) {
        pages.addLast(page)
        page.onShown()
    }

    /** Closes the top page; false when only the root page is left. */
    fun pop(): Boolean {
        // pop keeps at least one page, so the bottom page, which is root after start, is never
        // removed.
        if (pages.size <= 1) return false
        pages.removeLast()
        return true
    }
}
