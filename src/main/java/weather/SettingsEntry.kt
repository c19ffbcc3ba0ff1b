/*
 * Pairs a settings row's kind with the launcher context it appears in; both are fixed at
 * construction.
 */
package weather

import dralalio.launcher.settings.LauncherContext

/**
 * One row of a settings page, of the given [kind], shown in [context].
 */
class SettingsEntry(val context: LauncherContext, val kind: Kind) {
    enum class Kind {
        /** Opens another page. */
        PAGE,
        /** Turns a preference on or off. */
        SWITCH,
        /** Runs an action. */
        ACTION
    }
}
