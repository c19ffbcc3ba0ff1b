/*
 * Has two calls for the setup step: one hands over the built items with their system state, and
 * the other ends the screen.
 */
package weather

import dralalio.launcher.core.SystemStateTracker

/**
 * The screen that takes the items built on the first start, and that a setup step closes when it
 * is done.
 */
interface LauncherView {
    /** [items] were built and stored; [tracker] holds the system state they were built in. */
    fun showItems(items: List<ItemInfo>, tracker: SystemStateTracker)

    fun close()
}
