package weather

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dralalio.launcher.settings.LauncherContext

/**
 * Shows one settings page in the container of [view]: its title and a row for each child page.
 * Opening a child or going back hands the new page to the view model, which has the screen show
 * it with a presenter of its own.
 */
class SettingsPage(private val view: LauncherContext, private val presenter: ShortcutSettingsPresenter) {

    /** The page [state] to show, with the back stack of the screen it is shown on. */
    class ShortcutSettingsPresenter(val state: SettingsItem, val backstack: Backstack)

    private var content: View? = null

    val backstack: Backstack
        get() = presenter.backstack

    fun start() {
        val container = view.getContainerView()
        val context = container.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(context).apply { text = presenter.state.title })
        for (child in presenter.state.children) {
            list.addView(TextView(context).apply {
                text = child.title
                setOnClickListener { open(child) }
            })
        }
        val scroll = ScrollView(context).apply { addView(list) }
        container.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        content = scroll
    }

    /** Shows the page, building it first when [start] has not run yet. */
    fun onStart() {
        if (content == null) {
            start()
        }
        presenter.state.onShown()
    }

    /** Goes back one page; false when this is the root page, so the screen closes. */
    fun onBackPressed(): Boolean {
        if (!presenter.backstack.pop()) return false
        view.launcherApp.onUpdate(SettingsEvents.ItemChange(presenter.backstack.current))
        return true
    }

    fun release() {
        content?.let { view.getContainerView().removeView(it) }
        content = null
    }

    private fun open(page: SettingsItem) {
        presenter.backstack.push(page)
        view.launcherApp.onUpdate(SettingsEvents.ItemChange(page))
    }
}
