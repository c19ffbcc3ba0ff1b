/*
 * Hosts the settings screen, showing one SettingsPage at a time over a back stack built from the
 * view model's state. onCreate creates the first page and its back stack before registering this
 * activity as the view model's listener. On each page change, onUpdate passes the existing back
 * stack to attachPresenter, which releases the old page before starting the new one. Back presses
 * go first to the base class, then to the page, and only then trigger the home screen's transition
 * home. Most members read the page without a null fallback, so they throw if onCreate has not yet
 * created it.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogStyle
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.TypefaceLayoutFactory
import weather.Backstack
import weather.SettingsEvents
import weather.SettingsPage

class SettingsActivity : BaseActivity(), SettingsView, LauncherContext {
    private var containerView: ViewGroup? = null
    private val viewModel by viewModels<SettingsViewModel>()
    private var page: SettingsPage?=null
    /**
     * Returning false after transitionToHome leaves the press unconsumed for the caller.
     */
    override fun interceptBackPressed(): Boolean {
        if (super.interceptBackPressed()) {
            return true
        }

        // Throws if no page exists yet. The home screen goes back to its home page only when
        // neither the base class nor the page handled the press.
        val page = this.page ?: throw NullPointerException()
        if (page.onBackPressed()) {
            return true
        }

        component.launcherScreen.transitionToHome()

        return false
    }

    override fun attachPresenter(presenter: SettingsPage.Presenter) {
        // The old page is released before the new one replaces it; with none set, this
        // throws.
        val page = this.page ?: throw NullPointerException()
        page.release()
        val newPage = SettingsPage(this, presenter)
        this.page = newPage
        newPage.start()
    }


    override val dialogStyle = DialogStyle.SETTINGS
    override val settingsViewModel: SettingsViewModel
        get() = viewModel
    /**
     * This throws until onCreate has called setContainerView.
     */
    override fun getContainerView() = this.containerView ?: throw NullPointerException()

    override fun finish() {
        super.finish()
        // The exit animation is set after finish, so closing slides with these animations instead
        // of the default ones.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory is installed before super.onCreate and setContentView, because a layout
        // factory only affects views inflated after it is set.
        TypefaceLayoutFactory.install(this)
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(component.settingsLoader.theme)
        setContentView(R.layout.settings_activity)
        setContainerView(findViewById(R.id.dialog_root_view))
        window.decorView.run {
            // The OR keeps the existing UI flags while adding the fullscreen and stable layout
            // flags, letting content lay out behind the system bars.
            systemUiVisibility = systemUiVisibility or
                    (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }

        val state = settingsViewModel.state

        val backstack = state.buildItem(Backstack.Owner(this))
        val presenter = SettingsPage.Presenter(state, backstack)
        // The page is assigned before the listener is registered, so an early onUpdate finds a
        // page instead of throwing.
        this.page = SettingsPage(this, presenter)
        backstack.start()
        settingsViewModel.setListener(this)
    }

    /**
     * The view model moved to another page: it is shown on the same back stack.
     */
    override fun onUpdate(change: SettingsEvents.ItemChange) {
        val page = this.page ?: throw NullPointerException()
        // The back stack is reused, so the new page joins the existing history rather than
        // starting a new one.
        attachPresenter(SettingsPage.Presenter(change.item, page.backstack))
    }

    fun setContainerView(root: ViewGroup) {
        this.containerView = root
    }

    override fun onDestroy() {
        super.onDestroy()
        val page = this.page ?: throw NullPointerException()
        page.release()
        // Removing the listener means later view-model changes no longer reach this destroyed
        // activity.
        settingsViewModel.removeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Purchase state is refreshed on every start, before the page's own start runs.
        component.purchaseHelper.refreshPurchaseState()
        val page = this.page ?: throw NullPointerException()
        page.onStart()
    }
}
