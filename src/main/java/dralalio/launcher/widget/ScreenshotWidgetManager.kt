/*
 * Looks up widget providers without regard to profile: it takes all providers and, for a given
 * package user, keeps those whose package matches, from whatever profile they come.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.LauncherImpl
import weather.PackageUser

/**
 * The widget manager used while taking screenshots (debug flag FeatureFlags.screenshotMode): providers
 * are listed from every profile at once, so a package's widgets show whichever profile holds them.
 */
class ScreenshotWidgetManager(core: LauncherImpl) : WidgetManager(core) {

    override fun getInstalledProviders(user: PackageUser?): List<AppWidgetProviderInfo> {
        val providers = getAllProviders()
        // A null user means every provider.
        if (user == null) {
            return providers
        }
        return providers.filter { it.provider.packageName == user.packageName }
    }
}
