package weather

import dralalio.launcher.util.FeatureFlags
import androidx.core.content.edit

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.OnboardingDialog
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.util.SwitchCaseException

/** Controls the onboarding experience, showing it at appropriate times. */
class OnboardingController(
        private val appComponent: AppComponent,
        private val purchaseModel: PurchaseModel) : PromptListener, PurchaseModel.PurchaseListener {
    /** Persistent preferences. */
    private val prefs = appComponent.preferences

    /** Manages the prompts shown to the user. */
    private val launcherEvents = appComponent.launcherEvents

    /** Local onboarding preferences. */
    private var flags = if (!FeatureFlags.isProEnabled())
        /**
         * A set bit means the prompt was seen or done; a clear bit means pending. 952 sets 8, 16,
         * 32, 128, 256 and 512, leaving 1, 4, 64 and 1024 pending. With pro enabled the stored
         * value is ignored.
         */
        prefs.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 952L)
    else 952L

    /** Onboarding flag bits and their prompt types. */
    private val prompts = arrayListOf(
            Pair(1L, PromptType.PRO_ONBOARDING_CALENDAR),
            Pair(4L, PromptType.PRO_PROMOTION),
            Pair(8L, PromptType.HIDE_APPS_ONBOARDING),
            Pair(16L, PromptType.NOTIFICATION_ONBOARDING),
            Pair(32L, PromptType.LEFT_ALPHABET_ONBOARDING),
            Pair(64L, PromptType.ONBOARDING_BUNDLE),
            Pair(128L, PromptType.SEARCH_GESTURE_CHANGED),
            Pair(256L, PromptType.FAMILIARIZE_ONBOARDING),
            Pair(512L, PromptType.SETTINGS_ONBOARDING),
            Pair(1024L, PromptType.PRO_ONBOARDING_WEATHER)
    )

    /**
     * Refreshes the prompts of the non-pro onboarding flags.
     */
    fun refresh() {
        purchaseModel.getPurchaseStatus().isPro

        // If we've seen all the onboarding messages, there is nothing to refresh.
        if (flags and 1016L == 1016L) {
            // 1016 covers every non-pro bit (8 through 512). When all are set, no non-pro prompt
            // can be pending.
            return
        }

        // Refresh the prompt of each flag
        forEachBit(1016L) {
            launcherEvents.requestDialog(promptFor(it), this)
        }
    }

    /** Set a flag to active state. */
    private fun setFlag(flag: Long, active: Boolean) {
        // If matching state, skip flag update
        if ((flags and flag == flag) == active) return

        // Only the bits in flag are touched; all other bits keep their state.
        flags = if (active) {
            // Add flag to active flags
            flags or flag
        } else {
            // Remove flag from active flags
            flags and flag.inv()
        }

        // Each change is written at once, so a seen prompt stays seen even if save is never
        // called.
        prefs.edit {
            putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags)
        }

        try {
            // promptFor throws for a flag with no prompt, such as a combined mask. The new value
            // is already stored, so only the prompt refresh is skipped.
            launcherEvents.requestDialog(promptFor(flag), this)
        } catch (e: SwitchCaseException) {
            // Silently protect case where flag type is not found
        }
    }

    /** Set a flag to active state (disables prompt permanently). */
    fun enableFlag(flag: Long) = setFlag(flag, true)

    /**
     * Property initializers run in textual order, so this block must stay below flags and prompts,
     * which refresh reads.
     */
    init {
        // Refresh the onboarding prompts
        refresh()

        // Register to pro-change events
        purchaseModel.addListener(this)
    }

    /**
     * A purchase change can only affect the pro bits 1 and 1024, whose pending state depends on
     * isPro.
     */
    override fun onPurchaseChanged(purchase: PurchaseFlags) {
        // Refresh the pro prompts
        forEachBit(1025L) {
            launcherEvents.requestDialog(promptFor(it), this)
        }
    }

    /** Whether the prompt should be shown. */
    override fun shouldShowEvent(type: PromptType): Boolean {
        // Collect prompt flag
        val flag = flagFor(type)
        // flagFor throws SwitchCaseException for a type that has no entry in prompts.
        return isPending(flag)
    }

    /** Whether a specific feature is pending. */
    fun isPending(flag: Long): Boolean {
        // Check if flagged pending
        return if ((flags and flag != flag)) {
            // Pro prompts are only pending for pro users
            if (flag and 1025L != 0L) {
                // Bits 1 and 1025 mask the pro prompts (calendar and weather). A clear pro bit
                // counts as pending only while the user is pro.
                purchaseModel.getPurchaseStatus().isPro
            } else true
        } else false
    }

    /** Respond to settings changing. */
    fun onSettingsChanged(settings: LauncherComponent) {
        // Once this setting is on, the weather prompt is no longer pending
        if (settings.weather.isWeatherEnabled()) {
            // Bit 1024 is the weather prompt. Setting it also refreshes that prompt.
            enableFlag(1024L)
        }
    }

    /** Return the prompt type for an onboarding flag. */
    fun promptFor(flag: Long) = prompts.firstOrNull {
        // Only single bits listed in prompts match; 0, 2 or a combined mask throws
        // SwitchCaseException.
        it.first == flag
    }?.second ?: throw SwitchCaseException(flag.toString())

    /**
     * Retrieve the view model for rendering a given prompt type.
     */
    override fun createPrompt(type: PromptType, host: PromptItem.DialogHandle) = when (type) {
        // This action does not set bit 8, so the prompt stays pending until a setFlag call
        // elsewhere sets it.
        PromptType.HIDE_APPS_ONBOARDING -> PromptItem(
                host = host,
                titleString = R.string.hide_apps_optimize_app_list,
                action1String = R.string.button_sure,
                iconDrawable = R.drawable.ic_clean_up_24dp,
                action1Listener = { _, _ ->
                    // Open 'hide apps' dialog
                    host.showHideApps()
                }
        )

        PromptType.ONBOARDING_BUNDLE -> PromptItem(
                host = host,
                titleString = R.string.onboarding_bundle,
                action1String = R.string.button_show_me_how,
                iconDrawable = R.drawable.ic_light_bulb_24dp,
                action1Listener = { _, _ ->
                    // Mark the bundle prompt as seen
                    enableFlag(64L)

                    // Track that a user has opened the onboarding bundle
                    appComponent.analytics.logEvent("onboarding_open_bundle")

                    // Flags of the prompts in the bundle
                    val nextBundleFlags = if (FeatureFlags.isRemoteConfigDisabled()) {
                        // 824 is 8 | 16 | 32 | 256 | 512, every bundle prompt except the bundle
                        // itself (64) and the search gesture prompt (128).
                        824L
                    } else {
                        // Load onboarding bundle flags from the remote config
                        appComponent.remoteConfig.getLong("onboarding_bundle_flags")
                                ?: 56L
                    }

                    // Make the bundled prompts pending again
                    forEachBit(824L) {
                        // Only bits in both 824 and nextBundleFlags are cleared, so bits like 64
                        // or 128 from the remote config are ignored. With the default 56, bits 8, 16
                        // and 32 become pending again.
                        if (nextBundleFlags and it == it) {
                            setFlag(it, false)
                        }
                    }
                }
        )

        PromptType.PRO_ONBOARDING_CALENDAR -> PromptItem(
                host = host,
                titleString = R.string.pref_calendar_home_events_explanation,
                action1String = R.string.button_more,
                iconDrawable = R.drawable.ic_event_24dp,
                action1Listener = { item, _ -> EnableHomeEventsDialog(item.host.launcher.calendar)
                        .show() }
        )

        PromptType.PRO_ONBOARDING_WEATHER -> PromptItem(
                host = host,
                titleString = R.string.weather_enable_prompt,
                action1String = R.string.button_show_me_how,
                iconDrawable = R.drawable.ic_sun_24dp,
                action1Listener = { item, _ -> item.host.launcher.weather.showSetup() }
        )

        PromptType.NOTIFICATION_ONBOARDING -> PromptItem(
                host = host,
                titleString = R.string.notification_onboarding_title,
                action1String = R.string.button_enable,
                iconDrawable = R.drawable.ic_message_24dp,
                action1Listener = { _, _ ->
                    host.requestNotificationAccess()
                }
        )

        // The dialog is shown before bit 32 is set, so the prompt is refreshed after the dialog is
        // already open.
        PromptType.LEFT_ALPHABET_ONBOARDING -> PromptItem(
                host = host,
                titleString = R.string.left_alphabet_onboarding_message,
                action1String = R.string.button_okay,
                iconDrawable = R.drawable.ic_arrow_back_24dp,
                action1Listener = { _, _ ->
                    appComponent.dialogManager.showDialog(OnboardingDialog { dialog, host ->
                        OnboardingDialogContent(host, dialog)
                    })
                    enableFlag(32L)
                }
        )

        PromptType.SEARCH_GESTURE_CHANGED -> PromptItem(
                host = host,
                titleString = R.string.pref_search_gesture_change_message,
                action1String = R.string.button_great,
                iconDrawable = R.drawable.ic_arrow_upward_24dp,
                action1Listener = { _, _ ->
                    enableFlag(128L)
                }
        )

        PromptType.FAMILIARIZE_ONBOARDING -> PromptItem(
                host = host,
                titleString = R.string.familiarize_onboarding_message,
                action1String = R.string.button_alright,
                iconDrawable = R.drawable.ic_trending_up_24dp,
                action1Listener = { _, _ ->
                    enableFlag(256L)
                }
        )

        PromptType.SETTINGS_ONBOARDING -> PromptItem(
                host = host,
                titleString = R.string.settings_onboarding_message,
                action1String = R.string.button_great,
                iconDrawable = R.drawable.settings_gear,
                action1Listener = { _, _ ->
                    appComponent.dialogManager.showDialog(OnboardingDialog { dialog, host ->
                        OnboardingDialogContent(host, dialog)
                    })
                    enableFlag(512L)
                }
        )

        else -> throw SwitchCaseException(type)
    }

    /** Resets the onboarding flags from the current settings. */
    fun onSettingsReady(settings: LauncherComponent) {
        // The gesture change prompt is only pending while home search is enabled
        setFlag(128L,
                !prefs.getBoolean("dralalio.launcher.key.HOME_SEARCH", false))

        // Bit 8 follows the analytics tracker: it is set (seen) while the tracker is enabled and
        // cleared otherwise.
        setFlag(8L, settings
                .preferences
                .getBoolean("dralalio.launcher.key.ANALYTICS_ENABLED", false))

        // The left alphabet prompt is pending again
        setFlag(32L, false)

        // Mark the remaining prompts as seen
        enableFlag(64L)

        // Each enableFlag call writes the preferences and refreshes its prompt separately.
        enableFlag(16L)

        enableFlag(512L)

        enableFlag(256L)
    }

    /**
     * This rewrites the same key that setFlag already keeps current.
     */
    fun save() = prefs.edit { putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags) }

    /** Runs [action] for each set bit of [mask], lowest first. */
    private inline fun forEachBit(mask: Long, action: (Long) -> Unit) {
        var rest = mask
        while (rest != 0L) {
            val bit = rest and -rest
            action(bit)
            rest = rest and bit.inv()
        }
    }

    /** Return the appropriate onboarding flag for a prompt type. */
    fun flagFor(type: PromptType) = prompts
            .firstOrNull { it.second == type }?.first ?: throw SwitchCaseException(type)
}
