package dralalio.launcher.lock_screen

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationDialogFactory
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.ExternalLinks
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.AppLauncher.isComponentListedInSetting
import com.topjohnwu.superuser.Shell
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.Logger
import weather.highlightSetting
import shared.boundsOnScreen
import weather.showSettingOnly

internal class LockScreenManager(
    private val host: AppComponent,
    private val purchaseState: PurchaseModel,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        val accessibilityLockSupported = FeatureFlags.accessibilityLock

        /**
         * Runs once, when the class is first loaded, before any shell command in tryLock. The
         * shell settings are applied only when accessibilityLockSupported is false.
         */
        init {
            if (!accessibilityLockSupported) {
                // Configure the shell used by the lock screen workaround
                Shell.Config.setTimeout(8)
                Shell.Config.verboseLogging(false)
            }
        }
    }

    /** Whether the lock screen action is enabled in settings.  */
    private var lockActionEnabled = loadActionEnabled()
    /** Whether to use the lock screen workaround to lock.  */
    private var useWorkaround = loadUseWorkaround()

    private val isAccessibilityServiceEnabled: Boolean
        get() = host.context.isComponentListedInSetting(
            LockScreenService::class.java,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        )

    private fun loadActionEnabled(): Boolean {
        return host.preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false)
    }

    private fun loadUseWorkaround(): Boolean {
        return host.preferences.getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", false)
    }

    /**
     * Registered after both cached fields are loaded, so later edits, including the one made by
     * toggleWorkaround, reach them through onSharedPreferenceChanged.
     */
    init {
        host.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun showBrokenServiceDialog() {
        val context = host.context
        host.dialogManager.requestDialog {
            setTitleRes(R.string.accessibility_service_broken_title)

            // The URL is read once here and captured by the click handler below.
            val dontKillUrl = NotificationDialogFactory.ManufacturerLinks.instance.dontKillMyAppUrl
            val appName = context.getString(R.string.app_name_untranslated)
            val message = StringBuilder()
                .append(
                    context.getString(
                        R.string.dialog_notifications_broken_text_link,
                        "dontkillmyapp.com",
                        appName,
                    ),
                )
                .append('\n')
                .append('(')
                .append(context.getString(R.string.dialog_notifications_broken_text_restart))
                .append(')')
            setMessage(message)
            setButtonsRes(
                R.string.dialog_notifications_broken_button_link,
            ) { _, _ ->
                ExternalLinks.openUrl(context, dontKillUrl)
            }
        }
    }

    /**
     * Shows a dialog informing the user that the accessibility service is disabled.
     */
    private fun showAccessibilityServiceDisabledDialog() {
        host.dialogManager.requestDialog {
            setTitleRes(R.string.accessibility_service_disabled)
            setImageRes(R.mipmap.ic_launcher, false)
            setMessageRes(R.string.accessibility_service_summary)
            setButtonsRes(
                R.string.button_change_settings,
            ) { _, view ->
                if (useWorkaround) {
                    // Disable the workaround in the settings
                    toggleWorkaround()
                }
                // Checked after toggleWorkaround, so the settings screen opens only while the
                // service is still off.
                if (!isAccessibilityServiceEnabled) {
                    openAccessibilitySettings(view)
                }
            }
        }
    }

    /**
     * Shows a dialog informing the user that root access was denied.
     */
    private fun showRootDeniedDialog() {
        host.dialogManager.requestDialog {
            setTitleRes(R.string.root_access_denied)
            setMessageRes(R.string.root_access_denied_lock_screen_text)
            setButtonsRes(
                R.string.button_help,
            ) { dialog, _ ->
                ExternalLinks.openUrl(
                    dialog.context,
                    "https://help.app.example/article/73-lock-screen-on-older-android-versions",
                )
            }
        }
    }

    private fun openAccessibilitySettings(view: View?) {
        val context = host.context

        // flattenToString gives the "package/class" form used to highlight the service.
        val componentName = ComponentName(context, LockScreenService::class.java).flattenToString()

        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

        // Point the settings screen at the lock screen service
        intent.highlightSetting(componentName)
        intent.showSettingOnly()
        // Null when no view is given, so no source bounds are set.
        intent.sourceBounds = view?.boundsOnScreen
        // Falls back to default options when no options can be built from the view, including when
        // view is null.
        val launchOptions = ActivityOptionsHelper.fromView(view)
            ?: ActivityOptionsHelper.defaultBundle(context)
        try {
            context.startActivity(intent, launchOptions)
        } catch (e: ActivityNotFoundException) {
            Logger.instance.logActivityNotFound(context)
        } catch (e: Exception) {
            Logger.instance.logError(context, e)
        }
    }

    /**
     * Whether the lock screen action is currently available.
     */
    val isLockAvailable: Boolean
        get() {
            return accessibilityLockSupported || useWorkaround
        }

    /**
     * Toggles the lock screen workaround setting.
     */
    fun toggleWorkaround() {
        // The negation is based on the cached value. useWorkaround itself is not set here; it is
        // refreshed when the listener sees the key change.
        val edit = host.preferences.edit()
        edit.putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", !useWorkaround)
        edit.apply()
    }

    /**
     * Enables or disables the workaround depending on [accessibilityLockSupported], the lock screen
     * action setting and the installed root apps.
     */
    suspend fun determineUseWorkaroundAutomatically() {
        // The order sets the priority: accessibilityLockSupported wins over lockActionEnabled, which
        // wins over the root app check. Only the in-memory field is written, so a later change to
        // the stored key overwrites it through onSharedPreferenceChanged.
        if (accessibilityLockSupported) {
            if (useWorkaround) {
                useWorkaround = false
            }
            return
        }
        if (lockActionEnabled) {
            if (!useWorkaround) {
                useWorkaround = true
            }
            return
        }
        // Check for existence of common root apps
        val usualRootApps = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.keramidas.TitaniumBackup",
            "me.twrp.twrpapp",
            "dev.ukanth.ufirewall",
            "com.oasisfeng.greenify",
            "org.adaway",
        )
        // The package lookup runs on another dispatcher through withContext. The assignment below
        // happens back in the caller's context.
        val hasAtLeastOneRootApp = withContext(Dispatchers.IO) {
            usualRootApps.any { AppLauncher.getApplicationInfoOrNull(host.context.packageManager, it) != null }
        }

        // Enable or disable workaround depending on root apps
        if (hasAtLeastOneRootApp != useWorkaround) {
            useWorkaround = hasAtLeastOneRootApp
        }
    }

    /**
     * A null key matches neither branch, so neither cached field is reloaded for it.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED" -> {
                lockActionEnabled = loadActionEnabled()
            }
            "dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND" -> {
                useWorkaround = loadUseWorkaround()
            }
        }
    }

    /**
     * Tries to lock the screen, either through the workaround or the accessibility service.
     *
     * @return `true` if the lock action was handled, `false` if the lock action is disabled
     *   or not purchased.
     */
    fun tryLock(): Boolean {
        if (lockActionEnabled && purchaseState.getPurchaseStatus().isPurchased()) {
            if (useWorkaround) {
                // The lock result arrives asynchronously, so tryLock returns true at once. Any
                // failure is reported later through a dialog.
                host.launch {
                    // Send the power key event through the shell
                    val workaroundSuccess = suspendCoroutine<Boolean> { continuation ->
                        Shell.su("input keyevent 26")
                            .submit { result ->
                                continuation.resume(result.isSuccess)
                            }
                    }
                    if (!workaroundSuccess) {
                        if (accessibilityLockSupported) {
                            showAccessibilityServiceDisabledDialog()
                        } else {
                            showRootDeniedDialog()
                        }
                    }
                }
                return true
            } else {
                if (accessibilityLockSupported && FeatureFlags.accessibilityLock) {
                    val lockScreenService = LockScreenService.getInstance()
                    // No running instance. If the service is enabled in settings it was likely
                    // stopped, so the broken-service dialog is shown; otherwise the user is sent
                    // to enable it. Either way the action counts as handled.
                    if (lockScreenService == null) {
                        if (isAccessibilityServiceEnabled) {
                            showBrokenServiceDialog()
                        } else {
                            showAccessibilityServiceDisabledDialog()
                        }
                        return true
                    }
                    // A false result is only logged; the action is still reported as handled.
                    val hasActedOnEvent = lockScreenService.lockScreen()
                    if (!hasActedOnEvent) {
                        Logger.instance.logLockScreenFailure(host.context)
                    }
                    return true
                }
            }
        }
        // Reached when the action is disabled, not purchased, or no lock path applies.
        return false
    }
}
