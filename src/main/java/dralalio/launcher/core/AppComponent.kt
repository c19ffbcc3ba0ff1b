package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.IconManager
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.savesystem.SaveRepository
import dralalio.launcher.scrollbar.NavItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import weather.AppVersionReader
import weather.ConfigBuilder
import weather.JsonFactory
import weather.LauncherEvents
import weather.LifecycleObserver
import weather.Navigator
import weather.NotificationHelper
import weather.PreferenceStore
import weather.ResourceCache
import weather.SerializationFormat
import weather.SettingsStore
import weather.SocketSession
import weather.WorkspaceLayoutMetrics

/**
 * Coroutines launched on this component default to the main dispatcher and are cancelled in
 * dispose.
 */
open class AppComponent(appContext: LauncherComponent.AppContext) : CoroutineScope by MainScope(), ShortcutsProvider {

    val context: Context = appContext.getContext()
    val appDatabase: Database = appContext.getDatabase()
    val preferences: SharedPreferences = appContext.getPreferences()
    val remoteConfigManager: RemoteConfigManager = appContext.getSaveSystem()

    val saveRepository = SaveRepository(preferences)

    val jsonFormat: SerializationFormat = JsonFactory.create(
        CustomJsonConfiguration
    )

    val resourceCache = ResourceCache()

    /**
     * Not synchronized; a provider added twice is disposed twice.
     */
    private val disposableResources = mutableListOf<ShortcutsProvider>()

    val notificationHelper = NotificationHelper(context)

    val settingsStore = SettingsStore()

    val navigator = Navigator(context, settingsStore)

    val startService = LauncherEvents(settingsStore.getSettingsSource())

    val dialogManager = DialogManager(context)

    /**
     * Properties initialize in declaration order, so settingsStore and remoteConfigManager must be
     * declared above this line.
     */
    val socketSession = SocketSession(settingsStore, context, preferences, remoteConfigManager)

    val preferenceStore = PreferenceStore(context, preferences)

    val fileStore = WorkspaceLayoutMetrics(context, preferences)

    val appVersion = AppVersionReader.create(context)

    val iconLoader = IconManager(context, preferences, appVersion)

    /**
     * Receives this component mid-construction: properties declared below it, such as
     * scrollbarHelper, are not yet initialized at this point.
     */
    val startupEventStore = LifecycleObserver(this)

    val scrollbarHelper = NavItems(context)

    /**
     * Adds resource to dispose with the component.
     */
    fun addDisposable(provider: ShortcutsProvider) {
        disposableResources.add(provider)
    }

    /**
     * Disposes of component and all added resources.
     */
    override fun dispose() {
        // Added resources are disposed before the scope is cancelled and the database closed, so
        // their dispose still runs with both available.
        for (resource in disposableResources) {
            resource.dispose()
        }
        cancel()
        appDatabase.close()
    }

    private object CustomJsonConfiguration
        : (ConfigBuilder) -> Unit {

        override fun invoke(config: ConfigBuilder) {
            config.setOptionOne(true)
            config.setOptionTwo(true)
            config.setOptionThree(true)
            config.setOptionFour(true)
        }
    }
}
