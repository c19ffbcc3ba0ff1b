package dralalio.launcher.core

import dralalio.launcher.core.LauncherImpl.AppContext
import dralalio.launcher.sesame.SesameManager
import dralalio.launcher.shortcut.ShortcutManager
import weather.AppManager
import weather.AppShortcutsCallback
import weather.CalendarManager
import weather.HomeRefreshAlarm
import weather.MostUsedAppsTracker
import weather.WeatherManager

open class LauncherComponent(appContext: AppContext) : CoreComponent(appContext) {

    val calendar = CalendarManager(this)

    /** Rebuilds the home screen when what its header shows changes. */
    val alarm = HomeRefreshAlarm(this)

    val weather = WeatherManager(this)

    val mostUsedApps = MostUsedAppsTracker(this)

    val launcherApps: AppShortcutsCallback = AppShortcutsCallback(this)

    /**
     * Property initializers run in declaration order, so launcherApps must stay above this
     * line. Otherwise it would still be null here.
     */
    val appManager = AppManager(this, launcherApps)
    val sesameManager = SesameManager(this, appManager)

    /**
     * This depends on launcherApps and sesameManager already being set.
     */
    val shortcutManager = ShortcutManager(this, launcherApps, sesameManager)
}
