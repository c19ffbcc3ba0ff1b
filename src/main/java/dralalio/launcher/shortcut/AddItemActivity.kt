/*
 * Shows a confirmation screen for a pin request that another app sends to the launcher, either for
 * a shortcut or for an app widget. onCreate reads the request from the intent, chooses a layout by
 * request type and fills in the icon and label, loading the drawables on the IO dispatcher. On
 * confirm, a shortcut request is accepted at once. A widget request is passed to the widget host
 * with this activity as holder, and the request is only accepted in setWidgetId, once a widget id
 * is known. The done flag set there makes the next onPause close the activity.
 */
package dralalio.launcher.shortcut

import android.appwidget.AppWidgetManager
import android.content.pm.LauncherApps.PinItemRequest
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import weather.BitmapIconDrawable
import dralalio.launcher.util.ActivityOptionsHelper
import weather.report

import dralalio.launcher.R
import dralalio.launcher.dialog.DialogStyle
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.AppLauncher.getPinItemRequest
import dralalio.launcher.util.AppLauncher.getPreviewViews
import dralalio.launcher.util.AppLauncher.launchHomeWithFade
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.HomeWidgetPlace
import dralalio.launcher.widget.WidgetManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemActivity : ImmersiveLauncherActivity(), View.OnClickListener, WidgetManager.WidgetHolder {
    /**
     * Assigned at the start of onCreate; when the intent carries no request, the activity finishes
     * without assigning it.
     */
    private lateinit var pinRequest: PinItemRequest
    /**
     * Created on each positive click for a widget request and handed to the widget host as
     * options; setWidgetId adds the id to this same bundle.
     */
    private var extras: Bundle? = null
    /**
     * Set only by setWidgetId, so onPause closes the activity only after a widget request has been
     * accepted.
     */
    private var done = false

    /**
     * A false result also reports the error and finishes the activity, so a caller that checks
     * validity closes the screen as a side effect.
     */
    override val isValid: Boolean
        get() = if (pinRequest.isValid) {
            true
        } else {
            RuntimeException("Pin request invalid").report(this)
            finish()
            false
        }

    override val dialogStyle: DialogStyle get() = DialogStyle.NONE

    override fun getContainerView(): ViewGroup = findViewById(R.id.add_item_root)

    override val systemUiFlags get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    /**
     * Only the two buttons send clicks here, because the scrim has its own listener; any other
     * view id throws.
     */
    override fun onClick(view: View?) {
        if (view == null) return

        when (view.id) {
            R.id.button_negative -> finish()
            R.id.button_positive -> {
                when (pinRequest.requestType) {
                    // Validity is checked again at click time because accept() is called right
                    // after it.
                    PinItemRequest.REQUEST_TYPE_SHORTCUT -> if (pinRequest.isValid) {
                        pinRequest.accept()
                        launchHomeWithFade()
                    } else {
                        RuntimeException("Pin request invalid").report(this)
                        finish()
                    }
                    PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                        extras = Bundle()

                        val providerInfo = pinRequest.getAppWidgetProviderInfo(this)

                        // Passing this activity as holder is how setWidgetId is reached to
                        // complete the request.
                        component.widgetHost.requestCreateWidget(
                                providerInfo,
                                HomeWidgetPlace(component),
                                false,
                                activity = this,
                                options = extras,
                                holder = this
                        )
                    }
                    else -> throw SwitchCaseException(pinRequest.requestType)
                }
            }
            else -> throw SwitchCaseException(view.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here skips the theme, layout and listeners, so nothing else in onCreate runs
        // without a request.
        pinRequest = intent.getPinItemRequest() ?: run {
            RuntimeException("Pin item request null").report(this)
            finish()
            return
        }

        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(component.settingsLoader.theme)

        setContentView(when (pinRequest.requestType) {
            PinItemRequest.REQUEST_TYPE_SHORTCUT -> R.layout.add_item_activity_shortcut
            PinItemRequest.REQUEST_TYPE_APPWIDGET -> R.layout.add_item_activity_widget
            else -> {
                // Unlike onClick, an unknown type is reported and the activity finishes instead of
                // throwing.
                SwitchCaseException(pinRequest.requestType).report(this)
                finish()
                return
            }
        })

        val iconImageView: AppCompatImageView = findViewById(R.id.icon_image_view)
        val headerTextView: TextView = findViewById(R.id.header_text_view)
        val contentTextView: TextView = findViewById(R.id.content_text_view)
        val positiveButton: TextView = findViewById(R.id.button_positive)
        val negativeButton: TextView = findViewById(R.id.button_negative)

        positiveButton.setOnClickListener(this)
        negativeButton.setOnClickListener(this)

        headerTextView.text = getString(R.string.app_options_add_to_home_screen)

        val scrim = findViewById<View>(R.id.scrim)
        scrim.setOnClickListener { finish() }
        // Tapping the scrim dismisses the screen like the negative button, and the scrim fades in
        // after 300 ms.
        ActivityOptionsHelper.fadeIn(scrim).setStartDelay(300L).start()

        when (pinRequest.requestType) {
            PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                // A shortcut-type request is expected to carry shortcut info, so a null here
                // throws.
                val adapter = ShortcutInfoAdapter(component, component.launcherApps, pinRequest.shortcutInfo!!)
                contentTextView.text = adapter.shortLabel

                launch {
                    // The icon loads off the main thread, and the image view is set after
                    // withContext returns.
                    val icon = withContext(Dispatchers.IO) { adapter.getIcon(0) }
                    iconImageView.setImageDrawable(icon)
                }
            }
            PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                val info = pinRequest.getAppWidgetProviderInfo(this)

                launch {
                    val (iconDrawable, label) = withContext(Dispatchers.IO) {
                        val views = pinRequest.getPreviewViews()

                        // Rendered preview first, then the provider's preview image, then its icon
                        val drawable = if (views != null) {
                            // For example, when preview views exist but rendering returns null,
                            // loadPreviewImage is tried next; when that is also null, loadIcon is
                            // used.
                            val preview = AppLauncher.renderWidgetPreview(component, this@AddItemActivity, views, info, 0)

                            preview?.let {
                                BitmapIconDrawable(it)
                            } ?: info.loadPreviewImage(this@AddItemActivity, 0)
                        } else {
                            info.loadPreviewImage(this@AddItemActivity, 0)
                        } ?: info.loadIcon(this@AddItemActivity, 0)

                        // The label is loaded in the same IO block and returned as a pair, which
                        // is destructured above.
                        drawable to info.loadLabel(packageManager)
                    }

                    iconImageView.setImageDrawable(iconDrawable)
                    contentTextView.text = label
                }
            }
            else -> throw SwitchCaseException(pinRequest.requestType)
        }
    }

    override fun onPause() {
        super.onPause()

        // A pause before setWidgetId keeps the activity alive; once done is set, the next pause
        // closes it.
        if (done) {
            finish()
        }
    }

    override fun setWidgetId(appWidgetId: Int) {
        done = true

        // The widget id goes under EXTRA_APPWIDGET_ID in the bundle created in onClick; if extras
        // is still null, accept receives null.
        extras?.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        pinRequest.accept(extras)
        launchHomeWithFade()
    }
}
