package dralalio.launcher.core

import dralalio.launcher.core.LauncherImpl.AppContext
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.text.FontManager
import weather.PinnedItems
import weather.FavoritesStore
import weather.LauncherModel
import weather.OnboardingController
import weather.SettingsLoader
import weather.UpdatePrompts

/**
 * The AppComponent initializers run first, so context, preferences and settings are ready for the
 * initializers below.
 */
open class CoreComponent(appContext: AppContext) : AppComponent(appContext) {

    val notificationManager = NotificationManager(this)

    /**
     * This must stay above the managers that receive purchaseHelper. If moved below them, they
     * would get null.
     */
    val purchaseHelper = PurchaseModel(this, appContext.databaseSnapshot)

    val subscriptionManager = OnboardingController(
        this,
        purchaseHelper
    )

    val fontManager = FontManager(
        this,
        context,
        preferences,
        purchaseHelper,
        settingsStore
    )

    val launcherModel = LauncherModel(this, appContext.databaseSnapshot)

    /**
     * The favorites, read from the snapshot's feed. Declared after launcherModel, which
     * resolves them.
     */
    val favoritesStore = FavoritesStore(this, appContext.databaseSnapshot.groups)

    /** The core part of the component, as its callers name it: the component itself. */
    val coreComponent: CoreComponent
        get() = this

    /**
     * Declared after launcherModel because it receives it.
     */
    val pinnedItems =
        PinnedItems(this, launcherModel, appContext.preferences)

    val settingsLoader = SettingsLoader.create(this)

    internal val lockScreenManager = LockScreenManager(this, purchaseHelper)

    val updateController = UpdatePrompts(this)

}

fun CoreComponent.getCoreComponent(): CoreComponent = coreComponent

fun CoreComponent.getFavoritesStore(): FavoritesStore = favoritesStore
