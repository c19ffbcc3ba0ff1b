package weather

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.settings.LauncherContext
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.BaseActivity
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

abstract class SettingsItem(protected val host: LauncherImpl, protected val key: String) : SharedPreferences.OnSharedPreferenceChangeListener {

    open val children = ArrayUtil.newList<SettingsItem>()

    /** The rows of this page, shown above its child pages. */
    val rows = ArrayUtil.newList<Preference>()

    protected val context: Context = host.context
    protected val prefs: SharedPreferences = host.preferences
    protected val remoteConfig: RemoteConfigManager = host.remoteConfig

    init {
        // Every item starts listening as soon as it is constructed, so destroy must run to stop
        // callbacks.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    abstract val title: String

    abstract fun buildItem(holder: Backstack.Owner): Backstack

    open fun newItem(context: LauncherContext, kind: SettingsEntry.Kind): SettingsEntry {
        return SettingsEntry(context, kind)
    }

    open fun onShown() {
        // empty by default
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        //empty by default
    }

    // Runs the block for pro users, otherwise shows the upgrade dialog and reports the change as rejected
    private fun requirePro(title: Int, message: Int, block: () -> Unit): Boolean {
        if (host.purchaseHelper.getPurchaseStatus().isPro) {
            block()
        } else {
            host.dialogManager.requestDialog {
                setTitleRes(title)
                setCancelable()
                // A message of 0 means the dialog has no message, which is the default for
                // onCheckedChangeRequirePro.
                if (message != 0) setMessageRes(message)
                setPromo(host.purchaseHelper, false)
            }
            return false
        }
        return true
    }

    fun addProCheck(pref: Preference, title: Int, message: Int, block: () -> Unit) {
        pref.onClick { _, _ ->
            requirePro(title, message, block)
            // Returns false whatever requirePro decided.
            false
        }
    }

    fun onCheckedChangeRequirePro(pref: TwoStatePreference, title: Int, message: Int = 0, block: () -> Unit = {}) {
        // Returns requirePro's result, so a non-pro user gets false.
        pref.onCheckedChange { _, _, _ -> requirePro(title, message, block) }
    }

    /** A row titled [title] that runs [action] with the row's view when clicked. */
    protected fun actionRow(key: String, title: Int, action: (View) -> Unit): Preference =
        Preference(key).also { pref ->
            pref.title = context.getString(title)
            pref.onClick { _, view ->
                view?.let(action)
                true
            }
        }

    /** A switch row titled [title] for the boolean preference [key], which it shows and stores. */
    protected fun switchRow(key: String, title: Int): TwoStatePreference =
        TwoStatePreference(key).also { pref ->
            pref.title = context.getString(title)
            pref.attach(prefs)
        }

    open fun destroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // Recurses through the whole child tree, so every item registered in init is unregistered.
        children.forEach(SettingsItem::destroy)
    }

    /**
     * Searches direct children only and returns the first match if keys repeat.
     */
    fun findByKey(childKey: String): SettingsItem? = children.find { it.key == childKey }

    // Finishes the settings screen, other tracked activities handle it like a back press
    protected fun closeHostActivities() {
        host.activityObserver.withActivity { ref ->
            when (val activity = ref.get()) {
                is SettingsActivity -> activity.finish()
                is BaseActivity -> activity.interceptBackPressed()
            }
        }
    }

}
