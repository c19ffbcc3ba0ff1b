package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.widget.WidgetManager
import weather.GestureController
import weather.LauncherScreen
import weather.ScreenStateStack
import weather.Pager
import weather.ShortcutComponent
import weather.TileManager

class LauncherImpl(appContext: AppContext) : LauncherComponent(appContext) {
    val widgetHost = WidgetManager.createInstance(this)
    val scrollTracker = ShortcutComponent(context, mostUsedApps)
    val launcherScreen = LauncherScreen(this)
    val tiles = TileManager(this)
    /**
     * Declared after launcherScreen and scrollTracker because property initializers run top to bottom, and
     * both are passed in here.
     */
    val scrollbarController = ScrollbarController(this, launcherScreen, scrollTracker)
    private val pager = Pager(this)
    val screenStack = ScreenStateStack(this)
    val iconPackManager = IconPackManager(this)
    val gestures = GestureController(this)
    private val uiState = LauncherUiState()

    /** The live state of what the home screen shows. */
    fun uiState(): LauncherUiState = uiState

    /** Where list screens tell that their rows are still loading. */
    fun loadingIndicator(): LauncherUiState = uiState

    class AppContext(val context: Context,
                     val preferences: SharedPreferences,
                     val remoteConfig: RemoteConfigManager,
                     val databaseSnapshot: DatabaseSnapshot) {
        val db: Database = databaseSnapshot.database
    }

    /**
     * Runs after every property above is assigned, so the controllers and the pager start with all
     * components already built.
     */
    init {
        launcherScreen.initControllers()
        pager.start()
    }
}
