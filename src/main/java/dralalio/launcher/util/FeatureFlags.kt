/*
 * Computes boolean switches from the device's API level and from JVM system properties, once, when
 * the object is first used. Each named feature is an alias for one of the version checks, or for a
 * debug property read through debugFlag. The vals are fixed when the object is initialised, so a
 * property set later affects only the function switches, which read it on every call. Many names
 * share one value, so moving a feature to another API level means changing the single check it
 * aliases.
 */
package dralalio.launcher.util

import android.os.Build

/**
 * Switches that guard code by platform level or by build/debug setting.
 *
 * Most flags tell whether the running Android version offers the API that the guarded code
 * calls. The debug switches are off unless debugging is on and the matching system property
 * `dralalio.launcher.flag.<name>` is "true" (debugging itself: `dralalio.launcher.debug`).
 */
object FeatureFlags {
    /**
     * Read once. For example, on API 28 isAtLeastP is true and isAtLeastQ is false.
     */
    private val sdk = Build.VERSION.SDK_INT

    val isAtLeastL = sdk >= Build.VERSION_CODES.LOLLIPOP
    val isAtLeastM = sdk >= Build.VERSION_CODES.M
    val isAtLeastN = sdk >= Build.VERSION_CODES.N
    val isAtLeastNMR1 = sdk >= Build.VERSION_CODES.N_MR1
    val isAtLeastO = sdk >= Build.VERSION_CODES.O
    val isAtLeastP = sdk >= Build.VERSION_CODES.P
    val isAtLeastQ = sdk >= Build.VERSION_CODES.Q
    val isAtLeastR = sdk >= Build.VERSION_CODES.R

    /** Debug build: debug switches may be turned on. */
    val isDebug = System.getProperty("dralalio.launcher.debug") == "true"
    /**
     * Always the opposite of isDebug, fixed at the same moment.
     */
    val isRelease = !isDebug

    /** Runtime permissions (requestPermissions, checkSelfPermission). */
    val hasRuntimePermissions = isAtLeastM
    /**
     * True from M on; it does not depend on callBlocked, which is a separate debug switch.
     */
    val callEnabled = hasRuntimePermissions
    /** The "call" Sesame action is blocked entirely (debug switch). */
    val callBlocked = debugFlag("callBlocked")

    /** LauncherApps shortcuts (ShortcutInfo, hasShortcutHostPermission, pinShortcuts). */
    val LAUNCHER_SHORTCUTS = isAtLeastNMR1
    /**
     * All of these names equal LAUNCHER_SHORTCUTS, so they switch on together from N_MR1.
     */
    val SHORTCUTS_SUPPORTED = LAUNCHER_SHORTCUTS
    val useNewShortcuts = LAUNCHER_SHORTCUTS
    val shortcutHostEnabled = LAUNCHER_SHORTCUTS
    val shortcutBroadcast = LAUNCHER_SHORTCUTS
    val pinnedIcons = LAUNCHER_SHORTCUTS
    val sesameEnabled = LAUNCHER_SHORTCUTS
    /** PinItemRequest and shortcut config activities per profile. */
    val PIN_REQUESTS = isAtLeastO
    /**
     * Per-profile shortcut config follows the O check through PIN_REQUESTS.
     */
    val profileShortcutsEnabled = PIN_REQUESTS

    /** Adaptive icons. */
    val adaptiveIcons = isAtLeastO
    val useAdaptiveIcons = adaptiveIcons

    /** Configuration.getLocales / LocaleList. */
    val localesEnabled = isAtLeastN
    val useLocaleList = localesEnabled

    /** MediaStore with IS_PENDING instead of a plain file (scoped storage). */
    val useMediaStore = isAtLeastQ
    /** Settings.ACTION_APP_USAGE_SETTINGS. */
    val usageSettingsAvailable = isAtLeastQ
    /** System gesture insets (gesture navigation). */
    val gestureNavigation = isAtLeastQ
    /** WindowInsets compared by value. */
    val useInsetEquality = isAtLeastO
    /** Locking through the accessibility service (GLOBAL_ACTION_LOCK_SCREEN) instead of a root shell. */
    val accessibilityLock = isAtLeastP

    /** Notification channels (Ranking.getChannel, canShowBadge, getImportance). */
    val channelFlag = isAtLeastO
    /**
     * Uses the O check directly rather than channelFlag, though the two always hold the same
     * value.
     */
    val snoozeLowPriority = isAtLeastO
    /** Ranking.isSuspended and Ranking.getUserSentiment. */
    val suspendedFlag = isAtLeastQ
    val sentimentLogging = suspendedFlag
    /** Smart replies and actions, NotificationChannel.hasUserSetImportance, drag of notifications. */
    val smartFlag = isAtLeastQ
    val replySuggestions = smartFlag
    /** NotificationChannel.getParentChannelId (conversations). */
    val parentChannelFlag = isAtLeastR
    /** Notification.getSmallIcon/getLargeIcon as Icon. */
    val FEATURE_ICONS = isAtLeastM
    val richIcons = FEATURE_ICONS
    /** Notification.EXTRA_IS_GROUP_CONVERSATION. */
    val FEATURE_PEOPLE_NOTIFICATIONS = isAtLeastP
    /** Notification.EXTRA_CONVERSATION_TITLE. */
    val FEATURE_CONVERSATION_NOTIFICATIONS = isAtLeastN
    /** MessagingStyle notifications. */
    val messaging = isAtLeastN
    val messagingStyle = messaging
    /** MessagingStyle with Person senders. */
    val modernMessaging = isAtLeastP
    /** Styled (spanned) notification text. */
    val richText = isAtLeastN
    /** Full ranking details in notification dumps. */
    val detailedLogging = isDebug

    /** AppWidgetHost listening follows the host's visibility. */
    val widgetHostVisibility = isAtLeastO
    /** Close-app animations and the screenshot listener (debug switch). */
    val screenshotMode = debugFlag("enabled")

    /** MessagingStyle.Message.setData (images in messages). */
    fun supportsImages(): Boolean = isAtLeastN

    /**
     * This and the functions below read their property on every call, so in a debug build a
     * property set at run time takes effect at the next call.
     */
    fun isRotationAllowed(): Boolean = debugFlag("rotation")

    fun reloadIconsOnStart(): Boolean = debugFlag("reloadIconsOnStart")

    fun forceBootSetup(): Boolean = debugFlag("forceBootSetup")

    fun checkPurchasesOnStart(): Boolean = debugFlag("checkPurchasesOnStart")

    fun alwaysRunUpgrade(): Boolean = debugFlag("alwaysRunUpgrade")

    /** The pro purchase is offered in this build. */
    fun isProEnabled(): Boolean = !debugFlag("proDisabled")

    /** The purchase button buys at once instead of opening the purchase screen (debug switch). */
    fun quickPurchaseEnabled(): Boolean = debugFlag("quickPurchase")

    /**
     * True only in debug with the property set; release builds always keep remote config on.
     */
    fun isRemoteConfigDisabled(): Boolean = debugFlag("remoteConfigDisabled")

    fun shouldReplayLatestChangelog(): Boolean = debugFlag("replayChangelog")

    fun isForceUpdate(): Boolean = debugFlag("forceUpdate")

    /**
     * Both conditions must hold, so outside debug every switch is false whatever the property
     * says. isProEnabled negates it, so in release that function is always true.
     */
    private fun debugFlag(name: String): Boolean =
        isDebug && System.getProperty("dralalio.launcher.flag.$name") == "true"
}
