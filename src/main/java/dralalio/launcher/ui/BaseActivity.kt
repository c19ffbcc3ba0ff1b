/*
 * A common base activity that acts as a DialogHost. It loads the launcher component in onCreate,
 * applies any forced locale, and routes back presses, activity results and permission results
 * through the component's dialog manager and activity observer. Subclasses change back handling
 * only through interceptBackPressed, because the handlers are final.
 */
package dralalio.launcher.ui

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager

import weather.StyleHelper

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.BaseDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.util.LazyFactory

import java.util.Locale

abstract class BaseActivity : CoroutineScopedActivity(), DialogHost {
    /**
     * Assigned at the start of onCreate; reading it before then throws.
     */
    override lateinit var component: LauncherImpl
    override var dialog: BaseDialog<out DialogModel>? = null

    private val inputMethodManagerLazy = LazyFactory.create {
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
    override val inputMethodManager get() = inputMethodManagerLazy.value

    override val self
        get() = this

    /**
     * Consulted only after the dialog manager declines the back press; returning true stops the
     * default back behavior.
     */
    open fun interceptBackPressed() = false

    fun restartActivity() {
        // Relaunches this same activity class in a fresh task that clears the old one, using a
        // custom fade animation, and finish then ends the current instance.
        startActivity(Intent(this, javaClass).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ), ActivityOptions.makeCustomAnimation(
            this, R.anim.dummy_fade_in, R.anim.fade_out_from_top
        ).toBundle())
        finish()
    }

    protected final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        component.activityObserver.onActivityResult(this, requestCode, resultCode, data)
    }

    final override fun onBackPressed() {
        if (!component.dialogManager.onBackPressed() && !interceptBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The component and the forced locale are set before super.onCreate, so the locale is
        // already applied to resources when the superclass creation runs.
        component = LauncherApplication.getOrCreateComponent(this)

        // Language
        component.preferences.getString("dralalio.launcher.key.FORCED_LOCALE", null)?.let {
            StyleHelper.setLocale(resources, Locale.forLanguageTag(it))
        }

        super.onCreate(savedInstanceState)
        // Every activity except HomeActivity closes while the boot state is 0. It then never
        // attaches to the dialog manager.
        if (this !is HomeActivity) {
            if (BootManager.getBootState(component.preferences) == 0) {
                finish()
                return
            }
        }
        component.dialogManager.observe(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling an open dialog here runs its cancel logic, such as FontPickerDialog reporting
        // its selection.
        dialog?.cancel()
    }

    final override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissions.isEmpty()) {
            return
        }
        // Each permission is paired with the grant result at the same index, so arrays of
        // different lengths throw IllegalArgumentException.
        require(permissions.size == grantResults.size) { "permissions size (${permissions.size} != grantResults size (${grantResults.size}" }
        for ((index, permission) in permissions.withIndex()) {
            component.activityObserver.onPermissionResult(this, requestCode, permission, grantResults[index] == PackageManager.PERMISSION_GRANTED)
        }
    }
}
