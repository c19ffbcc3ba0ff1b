/*
 * Connects the launcher to the SesameFrontend library and decides when its search, recent-app and
 * shortcut queries may run. Most queries need three things: the companion package is installed,
 * the purchase status is pro, and the permission flag is stored as seen. The install observer, the
 * purchase listener and the setup dialog all end in refreshConnection, which initializes or
 * disconnects the frontend; the library's onConnect/onDisconnect callbacks then track whether a
 * link is actually up. Promotion and permission prompts are requested through launcherEvents and
 * filtered by shouldShowEvent, and results are wrapped in SesameShortcutItem objects cached by
 * shortcut id.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.util.LruCache
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.shortcut.AppShortcutInfo
import dralalio.launcher.shortcut.ShortcutInfoAdapter
import dralalio.launcher.util.ExternalLinks
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import weather.AppManager
import weather.AppShortcutsCallback
import weather.Logger
import weather.PackageUser
import weather.PromptItem
import weather.PromptListener
import weather.PromptType
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registers itself as a purchase listener and an install listener during construction, so purchase
 * and install changes reach it from then on.
 */
class SesameManager(
        private val launcher: CoreComponent,
        appManager: AppManager
) : SesameInitOnComplete, PurchaseModel.PurchaseListener, PromptListener {
    private val context: Context = launcher.context

    /**
     * Watches the companion package; on removal it resets both stored flags before refreshing, so
     * a later reinstall shows the promotion and permission prompts again. Both paths re-request
     * the two prompts so shouldShowEvent can show or hide them for the new state.
     */
    private val edgeObserver: AppManager.AppEntry = object : AppManager.AppEntry("ninja.sesame.app.edge") {
        override fun markExists() {
            super.markExists()
            refreshConnection()
            postPromoPrompt()
            postPermissionPrompt()
        }

        override fun clearExists() {
            super.clearExists()
            if (readPermissionSeen) writePermissionSeen(false)
            if (readPromotionDismissed) writePromotionDismissed(false)
            refreshConnection()
            postPromoPrompt()
            postPermissionPrompt()
        }
    }
    /**
     * Changed only through setFrontendActive, and true exactly while init has been called without
     * a later disconnect; sesameConnected instead follows the library's connect callbacks.
     */
    private var frontendActive = false
    private var sesameConnected = false
    /**
     * Holds at most 64 items, so a repeated shortcut id returns the same object and the same
     * request id until it is evicted.
     */
    private val shortcutCache by lazy { LruCache<String, SesameShortcutItem>(64) }
    private val iconProvider by lazy { IconLoader(context) }

    init {
        launcher.purchaseHelper.addListener(this)
        appManager.addAppInstalledListener(edgeObserver)
    }

    /*
    API
     */

    fun setIntegrationEnabled(enable: Boolean, preference: TwoStatePreference?): Boolean {
        // Returns false when the requested state differs from the current one, so the preference
        // is not toggled directly; the dialog applies the change later through the weak reference.
        // Returns true when nothing needs to change.
        if (isIntegrationEnabled != enable) {
            showSetupDialog(enable, WeakReference(preference))
            return false
        }
        return true
    }

    /**
     * Unlike isIntegrationEnabled, this also requires a live connection.
     */
    val isIntegrationActive: Boolean
        get() = isSesameAvailable && SesameFrontend.getIntegrationState(context)

    val isIntegrationEnabled: Boolean
        get() = frontendActive && launcher.purchaseHelper.getPurchaseStatus().isPro && SesameFrontend.getIntegrationState(context)

    val appShortcuts: List<SesameShortcutItem>
        get() = if (!isSesameAvailable) {
            emptyList()
        } else SesameFrontend.getRecentAppShortcuts(null, true, 512).mapNotNull(::toAppShortcut)

    val recentAppIds: List<Int>
        get() {
            if (!isSesameAvailable) return emptyList()
            val recent = SesameFrontend.getRecentApps(4)
            // Recent apps are matched only against the current profile's serial; entries with no
            // component name, an unparseable name, or no database row are dropped.
            val userSerial = launcher.userProfiles.serialOf(launcher.userProfiles.userHandle)
            return recent.mapNotNull { shortcut ->
                val name = shortcut.componentName?.let { ComponentName.unflattenFromString(it) }
                name?.run {
                    launcher.database.appDao.findId(packageName, className, userSerial)
                }
            }
        }

    val recentShortcuts: List<SesameShortcut>
        get() = if (isSesameAvailable) {
            SesameFrontend.getRecentAppShortcuts(null, true, 3)
        } else emptyList()

    fun getAppShortcuts(componentName: ComponentName?): List<SesameShortcutItem> {
        return if (!isSesameAvailable) {
            emptyList()
        } else SesameFrontend.getRecentComponentShortcuts(componentName, true, 8).mapNotNull(::toAppShortcut)
    }

    /**
     * A false result from runAction is reported through Logger.launchFailed; nothing is reported
     * when the frontend is unavailable.
     */
    fun runShortcut(action: SesameShortcut) {
        if (!isSesameAvailable) return
        if (!SesameFrontend.runAction(context, action.actions.asList())) {
            Logger.launchFailed(context)
        }
    }

    fun launchIntent(intent: Intent) {
        if (!isSesameAvailable) return
        // Package authorization is added to the intent before it is started.
        SesameFrontend.addPackageAuth(context, intent)
        context.startActivity(intent)
    }

    fun searchApps(query: String): SearchResults? {
        if (!isSesameAvailable) return null
        return SesameFrontend.search(query, 0, 0, true, null, 0)
    }

    fun createShortcut(request: AppShortcutsCallback, item: SesameShortcut): AppShortcutInfo? {
        // Unlike the other queries, this checks only the feature flag, not isSesameAvailable.
        if (!FeatureFlags.sesameEnabled) return null
        val shortcut = SesameFrontend.getShortcutInfo(context, item)
        return shortcut?.let { ShortcutInfoAdapter(launcher, request, it) }
    }

    fun searchSuggestions(query: String, listener: SuggestOnComplete): SearchResults? {
        if (!isSesameAvailable) return null
        return SesameFrontend.search(query, 0, 8, true, listener, 4)
    }

    fun getAppConfigIntent(data: PackageUser): Intent? {
        // Apps from another user profile always get null.
        return if (isSesameAvailable && launcher.userProfiles.isCurrentUser(data.user)) {
            SesameFrontend.createAppConfigIntent(data.packageName)
        } else null
    }

    fun toAppShortcut(shortcut: SesameShortcut): SesameShortcutItem? {
        // Shortcuts without an id yield null. On a cache miss a new item is built with a fresh
        // request id and stored under that id.
        val shortcutId = shortcut.id ?: return null
        return shortcutCache[shortcutId] ?: SesameShortcutItem(
                launcher, shortcut, nextRequestId(), iconProvider).apply {
            shortcutCache.put(shortcut.id, this)
        }
    }

    /*
    Internal
     */
    private fun postPromoPrompt() = launcher.launcherEvents.requestDialog(PromptType.SESAME_PRO_PROMOTION, this)
    private fun postPermissionPrompt() = launcher.launcherEvents.requestDialog(PromptType.SESAME_PERMISSION_PROMPT, this)

    private val isSesameAvailable: Boolean
        get() = frontendActive && sesameConnected && launcher.purchaseHelper.getPurchaseStatus().isPro

    /*
    Events
     */
    private val readEdgeEnabled get() = edgeObserver.exists

    override fun onConnect() {
        sesameConnected = true
    }

    override fun onDisconnect() {
        sesameConnected = false
    }

    override fun onPurchaseChanged(flags: PurchaseFlags) {
        postPermissionPrompt()
        postPromoPrompt()
        refreshConnection()
    }

    /**
     * The two prompt types differ on isPro, so at most one of them is shown at a time; any other
     * type throws.
     */
    override fun shouldShowEvent(type: PromptType) = when (type) {
        PromptType.SESAME_PRO_PROMOTION -> {
            readEdgeEnabled && !readPromotionDismissed && !launcher.purchaseHelper.getPurchaseStatus().isPro
        }
        PromptType.SESAME_PERMISSION_PROMPT -> {
            readEdgeEnabled && !readPermissionSeen && launcher.purchaseHelper.getPurchaseStatus().isPro
        }
        else -> throw SwitchCaseException(type)
    }

    override fun createPrompt(type: PromptType, host: PromptItem.DialogHandle): PromptItem {
        val titleRes = when (type) {
            PromptType.SESAME_PRO_PROMOTION -> R.string.sesame_pro_promotion_title
            PromptType.SESAME_PERMISSION_PROMPT -> R.string.sesame_integration_enable
            else -> throw SwitchCaseException(type)
        }
        return PromptItem(
                host = host,
                titleString = titleRes,
                action1String = R.string.button_more,
                iconDrawable = R.drawable.ic_sesame_24dp,
                action1Listener = { _, _ -> showSetupDialog(enable = type == PromptType.SESAME_PERMISSION_PROMPT, preference = null) }
        )
    }

    /*
    Dialogs
     */
    private fun showSetupDialog(enable: Boolean, preference: WeakReference<TwoStatePreference?>?) {
        // Integration state and pro status are read once, when the dialog is built, not when its
        // buttons are pressed.
        val enabled = isIntegrationEnabled
        val context = context
        val hasPro = launcher.purchaseHelper.getPurchaseStatus().isPro
        launcher.dialogManager.requestDialog {
            setTitleRes(R.string.pref_sesame_integration)
            setShowCheckbox()

            setIconRes(R.drawable.sesame_x_niagara)
            if (readEdgeEnabled) {
                val info = context.getText(R.string.sesame_integration_explanation)
                val text = SpannableStringBuilder()
                text.append(info)
                text.append('\n')
                ExternalLinks.appendLearnMoreLink(context, text, "https://help.app.example/article/20-sesame-integration")
                // The permission text appears only when enabling with pro; without pro, enabling
                // could not take effect anyway.
                if (enable && hasPro) {
                    text.append('\n')
                    text.append(context.getText(R.string.sesame_integration_permission))
                    text.append(' ')
                    text.append(context.getString(R.string.sesame_integration_search_gesture_enabled, context.getString(R.string.pref_search_gesture)))
                }
                setMessage(text, true)

                // When enabling and already enabled, only a keep button is offered; when not
                // enabling, the dialog shows a purchase action instead.
                if (enable) {
                    if (enabled) {
                        setButtonsRes(R.string.button_keep_enabled)
                    } else {
                        setButtonsRes(R.string.button_enable) { _, _ ->
                            applyIntegrationState(enable = true, preference = preference)
                        }
                    }
                } else {
                    setPurchaseAction(launcher.purchaseHelper, false, onChecked = null)
                }
            } else {
                // Without the companion app, the dialog only explains the integration and offers a
                // link.
                setMessageRes(R.string.sesame_integration_explanation)
                setButtonsRes(R.string.button_learn_more) { _, _ ->
                    ExternalLinks.openUrl(context, "https://help.app.example/article/20-sesame-integration")
                }
            }

            // Pressing keep-disabled records that the prompt was answered, then re-requests the
            // same prompt so shouldShowEvent now hides it.
            if (enabled) {
                setNegativeButtonRes(R.string.button_disable) { _, _ ->
                    applyIntegrationState(enable = false, preference = preference)
                }
            } else {
                setNegativeButtonRes(R.string.button_keep_disabled) { _, _ ->
                    if (enable) {
                        writePermissionSeen(true)
                        postPermissionPrompt()
                    } else {
                        writePromotionDismissed(true)
                        postPromoPrompt()
                    }
                }
            }
        }
    }

    /*
    Config
     */
    private fun applyIntegrationState(enable: Boolean, preference: WeakReference<TwoStatePreference?>?) {
        // The state is applied asynchronously; a false result leaves flags, connection and
        // preference untouched.
        SesameFrontend.setIntegrationState(context, enable) { result ->
            if (!result) return@setIntegrationState
            if (enable) {
                // Enabling also turns on home search and marks permission as seen, which
                // refreshConnection needs before it activates the frontend.
                prefs().edit {
                    putBoolean("dralalio.launcher.key.HOME_SEARCH", true)
                }
                writePermissionSeen(true)
            }
            postPermissionPrompt()
            refreshConnection()
            // The preference is held weakly; if it has been collected, only the stored state
            // changes.
            preference?.get()?.run {
                checked = isIntegrationEnabled
                requestRebind()
            }
        }
    }

    fun refreshConnection() {
        // For example, installed and pro but permission not yet seen gives false, so the frontend
        // stays uninitialized until the permission prompt is answered.
        val active = readEdgeEnabled && launcher.purchaseHelper.getPurchaseStatus().isPro && readPermissionSeen
        setFrontendActive(active)
    }

    private fun setFrontendActive(active: Boolean) {
        // Repeated calls from install, purchase and dialog events would otherwise repeat init or
        // disconnect.
        if (active == frontendActive) return
        frontendActive = active
        if (active) {
            // Passes this as the completion handler, so onConnect and onDisconnect update
            // sesameConnected.
            SesameFrontend.init(context, this)
        } else SesameFrontend.disconnect(context)
    }

    /**
     * Ids start at 1 and are unique per manager instance, even across threads.
     */
    private val requestIds = AtomicInteger(0)
    private fun nextRequestId() = requestIds.incrementAndGet()

    /*
    Storage
     */
    private fun prefs() = launcher.preferences

    /**
     * Defaults to false when the key was never written.
     */
    private val readPermissionSeen get() = prefs().getBoolean("dralalio.launcher.key.SESAME_PERMISSION_SEEN", false)
    private fun writePermissionSeen(seen: Boolean) {
        prefs().edit {
            putBoolean("dralalio.launcher.key.SESAME_PERMISSION_SEEN", seen)
        }
    }

    /**
     * Set when the user keeps the integration disabled from the promotion dialog and cleared when
     * the companion app is removed.
     */
    private val readPromotionDismissed get() = prefs().getBoolean("dralalio.launcher.key.SESAME_PROMOTION_DISMISSED", false)
    private fun writePromotionDismissed(dismissed: Boolean) {
        prefs().edit {
            putBoolean("dralalio.launcher.key.SESAME_PROMOTION_DISMISSED", dismissed)
        }
    }

    companion object
}
