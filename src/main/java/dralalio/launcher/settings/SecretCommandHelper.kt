/*
 * Turns free-typed text into hidden maintenance and debug actions on the launcher. runCommand
 * normalizes the text, then hands it to runParameterizedCommand when it contains a dot, or to
 * runSimpleCommand otherwise. Each of these reports whether the text was recognized, and
 * recognized commands get a short toast. The actions all work through the shared LauncherImpl
 * component (preferences, widget host, purchase helper, notification manager, launcher screen) and
 * the HomeActivity. Many actions end by moving the launcher screen home, and some write a
 * preference and then restart the app after a delay.
 */
package dralalio.launcher.settings

import android.os.Handler
import android.widget.Toast
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.notification.NotificationDialogFactory
import dralalio.launcher.notification.openDumpNotificationHistoryDialog
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AppRestarter
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.IconUploadScheduler
import dralalio.launcher.util.ScreenshotSaver
import dralalio.launcher.widget.ResizableWidget
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import common.AppDataLoader
import common.EasterEgg
import common.Onboarding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * A helper class which maps hidden actions to raw text commands.
 */
class SecretCommandHelper(private val activity: HomeActivity, private val component: LauncherImpl) {

    /**
     * Parses the given string as a secret command, and runs it if possible.  Returns the result of
     * the parsing, i.e. `false` if the command could not be parsed, `true` otherwise.
     */
    fun runCommand(raw: String): Boolean {
        // Lowercasing with Locale.ROOT keeps matching independent of the device language, and
        // removing all whitespace makes "Resize . 4 . 3" and "resize.4.3" the same command.
        val cmd = raw
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), "")

        // Any dot selects the parameterized path, so dotted text can never match a simple command;
        // "demo." splits into "demo" and "", and "demo" is no parameterized keyword, so it returns
        // false.
        val didRun = if (cmd.contains('.')) runParameterizedCommand(cmd) else runSimpleCommand(cmd)
        if (didRun) {
            // Only recognized commands give feedback here; for unrecognized text the caller just
            // gets false.
            Toast.makeText(activity, "\uD83D\uDCA1", Toast.LENGTH_SHORT).show()
        }
        return didRun
    }

    /**
     * Parses the given string as a secret resize command, and runs it.  Returns the result of the
     * parsing, i.e. `false` if the command could not be parsed, `true` otherwise.
     */
    private fun runParameterizedCommand(cmd: String): Boolean {
        // split keeps empty segments, so "resize..3" gives "resize", "" and "3", and the empty
        // width then fails toIntOrNull.
        val segments = cmd.split('.')
        when (segments[0]) {
            // resize.<width>.<height>
            "resize" -> {
                // Exactly keyword, width and height are required; "resize.4" or "resize.4.3.1" is
                // rejected before anything changes.
                if (segments.size != 3) {
                    return false
                }

                // Both numbers are parsed before any state changes, so "resize.4.x" leaves the
                // width untouched; toIntOrNull accepts a leading minus, so negative values get
                // past this check.
                val width = segments[1].toIntOrNull() ?: return false
                val height = segments[2].toIntOrNull() ?: return false

                // The width goes to the tiles on every valid resize, while the height below only
                // reaches a ResizableWidget.
                component.tiles.updateWidth(width)
                component.launcherScreen.refresh()

                val widget = component.widgetHost
                    .host()
                    .currentWidget()
                if (widget is ResizableWidget) {
                    widget.setHeight(height)
                    // update runs as a coroutine in the component's scope, so it may finish after
                    // this method has already returned true.
                    component.launch(Dispatchers.Main) {
                        widget.update()
                    }
                }

                component.launcherScreen.transitionToHome()
                // The command counts as recognized even when no resizable widget is showing.
                return true
            }

            // resizex.<size>[.l]
            "resizex" -> {
                // Accepts the keyword plus a size, and optionally one more segment.
                if (segments.size < 2 || segments.size > 3) {
                    return false
                }

                // The label is shown only when the third segment is exactly "l"; any other third
                // segment, as in "resizex.5.x", is still accepted but hides the label.
                val useLabel = segments.size == 3 && segments[2] == "l"
                val number = segments[1].toIntOrNull() ?: return false

                val widget = component.widgetHost
                    .host()
                    .currentWidget()
                // Unlike resize, nothing changes when the current widget is not resizable, yet the
                // command still returns true below.
                if (widget is ResizableWidget) {
                    widget.setSize(number)
                    widget.setShowLabel(useLabel)

                    component.launch(Dispatchers.Main) {
                        widget.update()
                        widget.refresh()
                    }
                }

                component.launcherScreen.transitionToHome()
                return true
            }

            // none detected
            else -> return false
        }
    }

    /**
     * Matches the normalized text against fixed keywords, several of them aliases for one action;
     * every recognized branch falls through to return true, while "folder" and unknown text return
     * false.
     */
    private fun runSimpleCommand(cmd: String): Boolean {
        when (cmd) {
            // reload all app properties
            "ba" -> AppDataLoader(component, AppDataLoader.LoadType.APP_ALL_PROPERTIES)

            // reload all icons
            "reiniticons" -> {
                AppDataLoader(component, AppDataLoader.LoadType.ALL_ICONS)
                component.launcherScreen.transitionToHome()
            }

            // toggle round icons
            "roundicons", "roundicon" -> {
                // Reads the current setting from the icon loader and stores its inverse; commit =
                // true writes synchronously, so the new value is saved before the icon reload
                // below starts.
                val pref = component.iconLoader.usesRoundIcons()
                component.preferences.edit(commit = true) {
                    putBoolean("dralalio.launcher.key.USE_ROUND_ICONS", !pref)
                }
                AppDataLoader(component, AppDataLoader.LoadType.APP_ICONS)
                component.launcherScreen.transitionToHome()
            }

            // reinitialize notification icons
            "reinitnotifications" -> {
                // Skips the reload while the manager is still initializing; the "notifications"
                // command further down reloads without this check.
                if (!component.notificationManager.isInitializing()) {
                    component.notificationManager.reload()
                }
                component.launcherScreen.transitionToHome()
            }

            // mark the device as rooted
            "mydeviceisrooted" -> {
                // Only ever sets the flag to true; no command here clears it again.
                component.preferences.edit { putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", true) }
            }

            // receipts
            "purchases", "purchase", "receipts", "receipt", "orders", "order",
                "ordernumbers", "ordernumber" -> {
                component.purchaseHelper.showPurchaseHistory(activity)
            }

            // reset cached purchases
            "clearpurchases", "refreshpurchases" -> {
                component.purchaseHelper.refreshPurchases()
            }

            // reset purchase state
            "pro0" -> {
                component.purchaseHelper.setPurchaseStatus(PurchaseFlags(false, false, false, false, true))
                // The new status is stored first, so the refresh that follows starts from it.
                component.purchaseHelper.refreshPurchaseState()
            }

            // enable/disable character bundling
            "bundlecharacters" -> {
                // Defaults to true when the key has never been written.
                val bundlingEnabled = component.preferences.getBoolean(SaveSystem.bundleCharactersKey(), true)
                val message = if (bundlingEnabled) {
                    activity.getString(R.string.secret_command_removed)
                } else {
                    "Character bundling enabled"
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

                // When bundling is on, the command only shows the toast; when it is off, the flag
                // is written as true and the app restarts 2000 ms later, after the toast has
                // appeared.
                if (!bundlingEnabled) {
                    Handler().postDelayed({
                        component.preferences.edit(commit = true) {
                            putBoolean(SaveSystem.bundleCharactersKey(), !bundlingEnabled)
                        }
                        AppRestarter.restart(activity)
                    }, 2000)
                }
            }

            // ignore all / only invalid purchase receipts
            "ignoreallpurchases" -> component.purchaseHelper.ignorePurchases(!true)
            "ignoreinvalidpurchases" -> component.purchaseHelper.ignorePurchases(!false)

            // take screenshot
            "screenshot" -> {
                ScreenshotSaver(activity)
                component.launcherScreen.transitionToHome()
            }

            // toggle legacy shortcuts
            "legacyshortcuts" -> {
                component.shortcutManager.toggleLegacy()
            }

            // open the toolbar
            "ibims1toolbar" -> {
                component.launcherScreen.openSearch(activity.getHomeController())
            }

            // reload notifications
            "notification", "notifications" -> {
                component.notificationManager.reload()
                component.launcherScreen.transitionToHome()
            }

            // toggle demo mode
            "demo" -> {
                activity.toggleDemoMode()
                component.launcherScreen.transitionToHome()
            }

            // restore purchases
            "restore", "restorepurchases" -> component.purchaseHelper.restorePurchasesAndShowUserResult()

            // toggle forced English locale
            "localeen" -> {
                val pref = component.preferences
                // Toggles: with no stored value the tag of Locale.US is saved; with any stored
                // value null is written, which for SharedPreferences removes the key.
                val localeToSet = if (pref.getString("dralalio.launcher.key.FORCED_LOCALE", null) == null) {
                    Locale.US
                } else null
                // edit without commit applies asynchronously; the restart follows 1000 ms later in
                // a separate coroutine.
                pref.edit {
                    putString("dralalio.launcher.key.FORCED_LOCALE", localeToSet?.toLanguageTag())
                }
                component.launcherScreen.transitionToHome()

                // restart after a moment
                component.launch {
                    delay(1000)
                    AppRestarter.restart(component.context)
                }
            }

            // toggle opening the calendar directly
            "legacycalendar" -> {
                val pref = component.preferences
                // Defaults to false when unset, so the first use turns direct opening on.
                val callApp = pref.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false)
                pref.edit {
                    putBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", !callApp)
                }
                component.launcherScreen.transitionToHome()
            }

            // upload icons
            "uploadicons" -> {
                IconUploadScheduler.schedule(activity, true)
            }

            // easter egg
            "2020" -> {
                // The screen moves home before the easter egg starts.
                component.launcherScreen.transitionToHome()
                EasterEgg(component).start()
            }

            // toggle suppression of the set-launcher prompt
            "suppresssetlauncherprompt" -> {
                // Flips the suppression flag, which is stored at once, and asks for the prompt again.
                component.updateController.setSuppressLauncherPrompt(!component.updateController.isSetLauncherPromptSuppressed())
                component.updateController.requestSetDefaultLauncher()
                component.launcherScreen.transitionToHome()
            }

            // show "rate this app" dialog
            "rate" -> {
                // Passes null to the play-store call.
                component.updateController.openInPlayStore(null)
            }

            // clear any set location
            "clearlocation" -> {
                component.weather.clearLocation()
            }

            // show onboarding
            "onboarding" -> Onboarding(component, true)

            // dump usage stats
            "dumpusage", "usagedump" -> {
                DialogUtil.showUsageDump(component)
            }

            // dump stored notifications
            "dumpne" -> {
                // A null dump is shown as "[UNKNOWN]" rather than an empty dialog.
                DialogUtil.showCopyDialog(component, "Notifications", component.notificationManager.dump() ?: "[UNKNOWN]")
                component.launcherScreen.transitionToHome()
            }

            // dump the notification history
            "dumpnh" -> {
                NotificationDialogFactory(component).openDumpNotificationHistoryDialog()
                component.launcherScreen.transitionToHome()
            }

            // show analytics ids
            "analyticsid" -> {
                // fetchId runs inside a coroutine on the activity, so the transition home below
                // happens right away and the dialog appears once the id arrives.
                activity.launch {
                    val title = activity.getText(R.string.dialog_analytics_title)
                    val id = component.analytics.fetchId()

                    DialogUtil.showCopyDialog(component, title, id)
                }
                component.launcherScreen.transitionToHome()
            }

            // show Firebase installation token
            "installationtoken" -> {
                // getToken(true) forces a fresh token; the dialog is built in the completion
                // listener and shows "[UNKNOWN]" if the task failed or returned no token.
                FirebaseInstallations.getInstance().getToken(true)
                    .addOnCompleteListener(object : OnCompleteListener<InstallationTokenResult> {
                        override fun onComplete(task: Task<InstallationTokenResult>) {
                            val title = activity.getText(R.string.dialog_analytics_installation_token_title)
                            val msg = if (task.isSuccessful) {
                                task.result?.token
                            } else null
                            DialogUtil.showCopyDialog(component, title, msg ?: "[UNKNOWN]")
                        }
                    })
                // Runs before the token task completes, so the dialog opens over the home screen.
                component.launcherScreen.transitionToHome()
            }

            "folder" -> return false

            // unknown command
            else -> return false
        }

        // Reached only by branches that did not return false.
        return true
    }

    companion object
}
