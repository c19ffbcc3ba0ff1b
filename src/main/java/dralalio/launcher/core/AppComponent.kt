/*
 * Holds the app-wide services, all built once from a LauncherImpl.AppContext as this component is
 * constructed. Kotlin runs the property initializers from top to bottom, so each one can only use
 * properties declared above it. The component is also a main-thread coroutine scope. Callers
 * register extra Disposable resources, and dispose tears down in a fixed order: the registered
 * resources first, then the coroutine scope, then the database.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.IconManager
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.savesystem.SaveRepository
import dralalio.launcher.scrollbar.NavItems
import dralalio.launcher.widget.ActivityObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okhttp3.OkHttpClient
import weather.UserProfiles
import weather.LauncherEvents
import weather.LifecycleObserver
import weather.Navigator
import weather.NotificationHelper
import weather.PreferenceStore
import weather.SettingsStore
import weather.SocketSession
import weather.WorkspaceLayoutMetrics

/**
 * Delegating to MainScope gives a SupervisorJob on Dispatchers.Main, so coroutines launched from
 * this component run on the main thread and are all cancelled by cancel() in dispose.
 */
open class AppComponent(appContext: LauncherImpl.AppContext) : CoroutineScope by MainScope(), Disposable {

    val context: Context = appContext.context
    val database: Database = appContext.db
    val preferences: SharedPreferences = appContext.preferences
    val remoteConfig: RemoteConfigManager = appContext.remoteConfig

    val saveRepository = SaveRepository(preferences)

    /**
     * One Json instance is built here with the CustomJsonConfiguration settings and is exposed for
     * any caller to share.
     */
    val json: Json = Json(
        builderAction = CustomJsonConfiguration
    )

    val httpClient = OkHttpClient()

    /**
     * Not synchronized; a resource added twice is disposed twice.
     */
    private val disposableResources = mutableListOf<Disposable>()

    val notificationHelper = NotificationHelper(context)

    val activityObserver = ActivityObserver()

    val settingsStore = SettingsStore(context, activityObserver)

    val navigator = Navigator(context, settingsStore)

    val launcherEvents = LauncherEvents(settingsStore.getActivitySource())

    val dialogManager = DialogManager(context)

    /**
     * Properties initialize in declaration order, so preferences and remoteConfig must be
     * declared above this line.
     */
    val socketSession = SocketSession(context, preferences, remoteConfig)

    val analytics = PreferenceStore(context, preferences)

    val layoutMetrics = WorkspaceLayoutMetrics(context, preferences)

    val userProfiles = UserProfiles.create(context)

    val iconLoader = IconManager(context, preferences, userProfiles)

    /**
     * Receives this component mid-construction: properties declared below it, such as
     * navItems, are not yet initialized at this point.
     */
    val lifecycleObserver = LifecycleObserver(this)

    val navItems = NavItems(context)

    /**
     * Adds resource to dispose with the component.
     */
    fun addDisposable(resource: Disposable) {
        // Duplicates are not rejected, and insertion order is the order dispose later follows.
        disposableResources.add(resource)
    }

    /**
     * Disposes of component and all added resources.
     */
    override fun dispose() {
        // Resources are disposed in the order they were added; if one throws, the loop stops and
        // the cancel and close below do not run.
        for (resource in disposableResources) {
            resource.dispose()
        }
        cancel()
        // The database is closed last, after the resources and coroutines that might still use it
        // have been released.
        database.close()
    }

    private object CustomJsonConfiguration
        : (JsonBuilder) -> Unit {

        // Unknown JSON keys are skipped, unquoted strings and keys are accepted, default-valued
        // properties are still written, and a null or unknown enum value for a non-nullable
        // property falls back to that property's default.
        override fun invoke(config: JsonBuilder) {
            config.ignoreUnknownKeys = true
            config.isLenient = true
            config.encodeDefaults = true
            config.coerceInputValues = true
        }
    }
}
