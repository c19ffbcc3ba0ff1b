/*
 * Drives the launcher's in-app prompts: changelog announcements, the update-required notice and
 * the set-as-default-launcher request. State lives in shared preferences (last seen changelog
 * version code, first start time, suppress flag) and in remote config (min version, blacklist,
 * rate toggle, download link). For changelogs, showNextPrompt picks the lowest ChangelogEntry
 * newer than the stored code whose condition holds and requests it through launcherEvents. That
 * entry's dialog buttons call onShown, which stores its code and moves on to the next one. Update
 * and default-launcher checks run when remote settings change and at most once a day from resume
 * ticks.
 */
package weather

import dralalio.launcher.util.FeatureFlags
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.SettingsListener
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.AppLauncher.isDefaultLauncher
import dralalio.launcher.util.AppLauncher.openHomeSettings
import dralalio.launcher.util.ExternalLinks
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.playStoreIntent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import shared.applyLaunchFlags
import shared.boundsOnScreen

/**
 * As PromptListener it answers shouldShowEvent and createPrompt only for SET_DEFAULT_LAUNCHER and
 * UPDATE_LAUNCHER; any other type throws SwitchCaseException.
 */
class UpdatePrompts(private val appCore: AppComponent) : PromptListener, TickListener, SettingsListener {
    /**
     * Starts at 0, so the first onTick always passes the one-day check.
     */
    var lastCheckTime = 0L
    /**
     * Cached result of isUpdateRequired, refreshed only by checkForUpdate and onTick.
     */
    private var updateAvailable = false
    private val context = appCore.context
    private val launcherEvents = appCore.launcherEvents
    private val settings = appCore.remoteConfig

    init {
        appCore.activityObserver.resumeTicks.observe(this)
        settings.addListener(this)

        // Storing 449 makes the 450 entry, whose condition is always true, the next one
        // showNextPrompt picks, so the latest changelog is shown again.
        if (FeatureFlags.shouldReplayLatestChangelog()) {
            setChangelogVersionCode(449)
        }

        showNextPrompt()
    }

    private fun showNextPrompt() {
        // the oldest changelog entry that is newer than the last one seen
        val changelogVersionCode = getChangelogVersionCode()
        // 450 is both the preference default and the highest entry code, so a fresh install or a
        // user who has seen every entry returns here without building the list.
        if (changelogVersionCode == 450) return

        // Example: stored 439 with show_release_rate_prompt unset leaves 440 and 450, and
        // minByOrNull picks 440. If no entry qualifies, the elvis branch stores 450 so later calls
        // return early.
        buildPromptList()
            .filter { it.versionCode > changelogVersionCode && it.condition(appCore) }
            .minByOrNull { it.versionCode }
            ?.requestPrompt()
            ?: setChangelogVersionCode(450)
    }

    private fun isUpdateRequired(): Boolean {
        // Checks run in order and the first true wins: forced flag, hard expiry, min version or
        // the fallback expiry, then blacklist.
        if (FeatureFlags.isForceUpdate()) return true

        // hard expiry date of this release
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis > 1630595134789L) return true

        // without a min version an earlier expiry date applies
        getMinVersion()?.let {
            // Example: min_version 451 returns true; 450 or lower falls through to the blacklist
            // check.
            if (450 < it) {
                // this release is no longer supported
                return true
            }
        } ?: run {
            // Reached only when getMinVersion returns null.
            if (currentTimeMillis > 1622819134789L) {
                return true
            }
        }

        // versions marked as blacklisted
        getBlacklistedVersions()?.let {
            // A null or empty list counts as not blacklisted.
            if (it.isNotEmpty() && it.contains(450))
                return true
        }
        return false
    }

    private fun getBlacklistedVersions() = settings.getIntList("blacklisted_versions")
    private fun getMinVersion() = settings.getLong("min_version")

    /**
     * Built fresh on each call, and selection uses minByOrNull, not list order. The 440 entry
     * hides only on an explicit false for show_release_rate_prompt, so a missing value shows it;
     * 439 uses the default condition. Positive buttons call onShown with true (440 does so even
     * when the store cannot be opened), and dismiss calls onShown(false), which still advances the
     * changelog but never offers a review.
     */
    private fun buildPromptList(): List<ChangelogEntry> = listOf(
        ChangelogEntry(100, { true }) { entry, host ->
            PromptItem(host, R.string.pref_changelog_font_update_title,
                action1String = R.string.button_more,
                iconDrawable = R.drawable.ic_flare_24dp) { _, _ ->
                appCore.dialogManager.showDialog { builder ->
                    builder.setTitleRes(R.string.pref_changelog_font_update_title)
                    builder.setContent(R.layout.dialog_content_animation)
                    builder.setMessageRes(R.string.pref_changelog_font_update_message)
                    builder.setButtonsRes(R.string.button_learn_more) { dialog, view ->
                        ExternalLinks.openUrl(dialog.context, "https://blog.example/p/3593149dbfbb", view)
                        entry.onShown(true)
                    }
                    builder.setNegativeButtonRes(R.string.button_dismiss) { _, _ ->
                        entry.onShown(false)
                    }
                }
            }
        },
        ChangelogEntry(420, { true }) { entry, host ->
            PromptItem(host, R.string.changelog_new_year_update_title,
                action1String = R.string.button_great,
                iconDrawable = R.drawable.ic_fireworks_24dp) { _, _ ->
                appCore.dialogManager.showDialog { builder ->
                    builder.setTitleRes(R.string.changelog_new_year_update_title)
                    builder.setContent(R.layout.dialog_content_animation)
                    builder.setMessageRes(R.string.changelog_new_year_update_message)
                    builder.setButtonsRes(R.string.button_learn_more) { dialog, view ->
                        ExternalLinks.openUrl(dialog.context, "https://blog.example/p/a99cd8bd287c", view)
                        entry.onShown(true)
                    }
                    builder.setNegativeButtonRes(R.string.button_dismiss) { _, _ ->
                        entry.onShown(false)
                    }
                }
            }
        },
        ChangelogEntry(439) { entry, host ->
            PromptItem(host, R.string.changelog_release_title,
                action1String = R.string.button_great,
                iconDrawable = R.drawable.ic_release_version_number_24dp) { _, _ ->
                appCore.dialogManager.showDialog { builder ->
                    builder.setTitleRes(R.string.changelog_release_title)
                    builder.setMessageRes(R.string.changelog_release_message)
                    builder.setContent(R.layout.dialog_content_animation)
                    builder.setButtonsRes(R.string.purchase_pro_button_announcement) { dialog, view ->
                        ExternalLinks.openUrl(dialog.context, "https://blog.example/p/6487c27de09c", view)
                        entry.onShown(true)
                    }
                    builder.setNegativeButtonRes(R.string.button_dismiss) { _, _ ->
                        entry.onShown(false)
                    }
                }
            }
        },
        ChangelogEntry(440, { settings.getBoolean("show_release_rate_prompt") != false }) { entry, host ->
            PromptItem(host, R.string.changelog_release_rate_title,
                action1String = R.string.button_more,
                iconDrawable = R.drawable.ic_round_star_border_24dp) { _, _ ->
                appCore.dialogManager.showDialog { builder ->
                    builder.setTitleRes(R.string.changelog_release_rate_title)
                    builder.setMessageRes(R.string.changelog_release_rate_message)
                    builder.setButtonsRes(R.string.pref_rate) { dialog, view ->
                        if (!openInPlayStore(view)) {
                            // openInPlayStore returns false only when no Play Store activity
                            // matches the intent.
                            Logger.reportActivityNotFound(dialog.context)
                        }
                        entry.onShown(true)
                    }
                    builder.setNegativeButtonRes(R.string.button_dismiss) { _, _ ->
                        entry.onShown(false)
                    }
                }
            }
        },
        ChangelogEntry(450, { true }) { entry, host ->
            PromptItem(host, R.string.changelog_weather_update_2_title,
                action1String = R.string.button_more,
                iconDrawable = R.drawable.ic_sun_24dp) { _, _ ->
                appCore.dialogManager.showDialog { builder ->
                    builder.setTitleRes(R.string.changelog_weather_update_2_title)
                    builder.setMessageRes(R.string.changelog_weather_update_2_message)
                    builder.setContent(R.layout.dialog_content_animation)
                    builder.setButtonsRes(R.string.button_learn_more) { dialog, view ->
                        ExternalLinks.openUrl(dialog.context, "https://blog.example/p/16f6b084f32c", view)
                        // A review is offered after this entry only if weather is enabled in the
                        // launcher.
                        entry.onShown((dialog.launcher as LauncherComponent).weather.isWeatherEnabled())
                    }
                    builder.setNegativeButtonRes(R.string.button_dismiss) { _, _ ->
                        entry.onShown(false)
                    }
                }
            }
        }
    )

    fun setSuppressLauncherPrompt(suppress: Boolean) {
        val editor = appCore.preferences.edit()
        // Read back by isSetLauncherPromptSuppressed, which shouldShowEvent checks for
        // SET_DEFAULT_LAUNCHER.
        editor.putBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", suppress)
        editor.apply()
    }

    fun requestSetDefaultLauncher() {
        // Whether it shows is decided in shouldShowEvent: the app must not be the default launcher
        // and the prompt must not be suppressed.
        launcherEvents.requestDialog(PromptType.SET_DEFAULT_LAUNCHER, this)
    }

    /**
     * Returns false without any dialog until checkForUpdate or onTick has set
     * updateAvailable.
     */
    fun showUpdatePromptIfNeeded(): Boolean {
        if (!updateAvailable) {
            return false
        }
        // Only the title is set on this dialog.
        appCore.dialogManager.showDialog { builder ->
            builder.setTitleRes(R.string.update_prompt_title)
        }
        return true
    }

    /**
     * A remote config change may alter min_version or blacklisted_versions, so the update state is
     * recomputed.
     */
    override fun onSettingsChanged() = checkForUpdate()

    fun checkForUpdate() {
        updateAvailable = isUpdateRequired()
        // Requested even when updateAvailable is false; shouldShowEvent calls isUpdateRequired
        // again for this type rather than reading the cached flag.
        launcherEvents.requestDialog(PromptType.UPDATE_LAUNCHER, this)
    }

    override fun shouldShowEvent(type: PromptType): Boolean {
        return when (type) {
            PromptType.SET_DEFAULT_LAUNCHER ->
                !appCore.context.isDefaultLauncher() && !isSetLauncherPromptSuppressed()
            PromptType.UPDATE_LAUNCHER -> isUpdateRequired()
            else -> throw SwitchCaseException(type)
        }
    }

    /**
     * The default of 450 means that when nothing is stored yet, every changelog entry reads as
     * already seen.
     */
    fun getChangelogVersionCode() = appCore.preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 450)

    fun isUpdateAvailable() = updateAvailable

    override fun onTick(curTime: Long) {
        val currentTimeMillis = System.currentTimeMillis()
        // checks at most once a day
        if (currentTimeMillis > lastCheckTime + 86400000) {
            lastCheckTime = currentTimeMillis
            updateAvailable = isUpdateRequired()
            if (updateAvailable) {
                launcherEvents.requestDialog(PromptType.UPDATE_LAUNCHER, this)
            }
            // Requested on every daily check, whatever the update result.
            requestSetDefaultLauncher()
        }
    }

    fun setFirstStartTime(time: Long) {
        val editor = appCore.preferences.edit()
        editor.putLong("dralalio.launcher.key.FIRST_START_TIME", time)
        editor.apply()
    }

    fun setChangelogVersionCode(versionCode: Int) {
        val editor = appCore.preferences.edit()
        editor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", versionCode)
        editor.apply()
    }

    fun openDownloadPage(view: View) {
        // Play Store is preferred; the remote external_download_link, then the fixed URL, is used
        // only when openInPlayStore returns false.
        if (openInPlayStore(view)) return

        val downloadLink = settings.getString("external_download_link")
            ?: "https://downloads.example/releases"

        ExternalLinks.openUrl(appCore.context, downloadLink)
    }

    override fun createPrompt(type: PromptType, host: PromptItem.DialogHandle): PromptItem = when (type) {
        PromptType.SET_DEFAULT_LAUNCHER -> PromptItem(host,
            if (System.currentTimeMillis() - getFirstStartTime() < 86400000) R.string.select_home_first_time
            else R.string.select_home_again,
            action1String = R.string.button_sure,
            iconDrawable = R.drawable.ic_home_24dp) { prompt, view ->
            if (context.isDefaultLauncher()) return@PromptItem
            val launcher = host.launcher
            // The coroutine below keeps the prompt coming back while the user is in the home
            // settings screen.
            context.openHomeSettings(view)
            // re-request the prompt every second for up to 20 seconds until the launcher is set as home
            launcher.launch {
                repeat(20) {
                    if (context.isDefaultLauncher()) return@launch
                    delay(1000L)
                    launcher.launcherEvents.requestDialog(prompt.type, prompt.listener)
                }
            }
        }
        // The action goes through openDownloadPage, so Play Store first, then the download link.
        PromptType.UPDATE_LAUNCHER -> PromptItem(host, R.string.update_prompt_title,
            action1String = R.string.update_prompt_positive,
            iconDrawable = R.drawable.ic_get_app_24dp) { _, view ->
            openDownloadPage(view)
        }
        else -> throw SwitchCaseException(type)
    }

    override fun onPause() {}

    fun isSetLauncherPromptSuppressed() =
        appCore.preferences.getBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", false)

    /** Asks the user to rate the launcher in the Play Store. */
    private fun requestReview() {
        // Called only from the one-shot tick listener that ChangelogEntry.onShown registers.
        appCore.dialogManager.requestDialog {
            setTitleRes(R.string.changelog_release_rate_title)
            setMessageRes(R.string.changelog_release_rate_message)
            setButtonsRes(R.string.pref_rate) { dialog, view ->
                if (!openInPlayStore(view)) Logger.reportActivityNotFound(dialog.context)
            }
            setCancelButton()
        }
    }

    /**
     * Returns true once a Play Store activity is found, even if starting it then throws; those
     * errors are reported instead.
     */
    fun openInPlayStore(view: View?): Boolean {
        val intent = playStoreIntent(context, "dralalio.launcher")
        // With flags 0 every activity resolving the intent is listed; the first from package
        // com.android.vending wins.
        for (info in context.packageManager.queryIntentActivities(intent, 0)) {
            if (info.activityInfo.applicationInfo.packageName == "com.android.vending") {
                val activityInfo = info.activityInfo
                // Pinning the component sends the intent straight to that store activity rather
                // than to any other handler.
                intent.component = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
                applyLaunchFlags(intent)
                intent.sourceBounds = view?.boundsOnScreen
                // Uses view-based options when fromView returns a bundle, otherwise the default
                // bundle, which also covers a null view.
                val options = ActivityOptionsHelper.fromView(view) ?: ActivityOptionsHelper.defaultBundle(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    Logger.reportActivityNotFound(context)
                } catch (e: Exception) {
                    Logger.showException(context, e)
                }
                return true
            }
        }
        return false
    }

    /**
     * Defaults to now without storing it, so each call returns a new time until setFirstStartTime
     * is called.
     */
    fun getFirstStartTime() =
        appCore.preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis())

    /**
     * Inner so it can use the outer preference helpers and settings. It is its own PromptListener
     * for CHANGELOG only; require throws IllegalArgumentException for any other type.
     */
    inner class ChangelogEntry(
        val versionCode: Int,
        val condition: (AppComponent) -> Boolean = { true },
        private val promptFactory: (ChangelogEntry, PromptItem.DialogHandle) -> PromptItem
    ) : PromptListener {

        fun onShown(mayRequestReview: Boolean) {
            // Storing first makes this entry and every lower one fail the versionCode filter, so
            // showNextPrompt moves to the next higher entry.
            setChangelogVersionCode(versionCode)
            requestPrompt()
            showNextPrompt()

            // on the next tick, with a 50% chance
            if (mayRequestReview && Math.random() < 0.5) {
                appCore.activityObserver.resumeTicks.observe(object : TickListener {
                    override fun onTick(time: Long) {
                        requestReview()
                        // Removes itself after its first tick, so the review is requested once.
                        appCore.activityObserver.resumeTicks.remove(this)
                    }

                    override fun onPause() {}
                })
            }
        }

        override fun shouldShowEvent(type: PromptType): Boolean {
            require(type == PromptType.CHANGELOG)
            // Same test as the filter in showNextPrompt, checked against the code stored now.
            return condition(appCore) && versionCode > getChangelogVersionCode()
        }

        override fun createPrompt(type: PromptType, host: PromptItem.DialogHandle): PromptItem {
            require(type == PromptType.CHANGELOG)
            return promptFactory(this, host)
        }

        fun requestPrompt() {
            appCore.launcherEvents.requestDialog(PromptType.CHANGELOG, this)
        }
    }
}
