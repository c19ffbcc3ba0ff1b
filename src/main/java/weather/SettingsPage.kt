/*
 * Builds the views of one settings page into the settings container: a title, one view per
 * preference row and a clickable title per child page, all inside a scroll view. Each row stays
 * bound to its view through rebindListener until release clears it and removes the views.
 * Navigation first changes the shared backstack and then reports the new current page to the
 * settings view model. onStart builds the views only once, and after release a later onStart
 * builds them again.
 */
package weather

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import dralalio.launcher.settings.LauncherContext
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

/**
 * Shows one settings page in the container of [view]: its title, its rows and a row for each child
 * page.
 * Opening a child or going back hands the new page to the view model, which has the screen show
 * it with a presenter of its own.
 */
class SettingsPage(private val view: LauncherContext, private val presenter: Presenter) {

    /** The page [state] to show, with the back stack of the screen it is shown on. */
    class Presenter(val state: SettingsItem, val backstack: Backstack)

    /**
     * The scroll view added to the container; null before start and after release.
     */
    private var content: View? = null

    val backstack: Backstack
        get() = presenter.backstack

    /**
     * Adds a new view tree on every call, so callers go through onStart, which checks content
     * first.
     */
    fun start() {
        val container = view.getContainerView()
        val context = container.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(context).apply { text = presenter.state.title })
        for (row in presenter.state.rows) {
            list.addView(rowView(context, row))
        }
        for (child in presenter.state.children) {
            list.addView(TextView(context).apply {
                text = child.title
                // Clicking a child title pushes that page and reports it; this page's views stay
                // in place until release.
                setOnClickListener { open(child) }
            })
        }
        val scroll = ScrollView(context).apply { addView(list) }
        // Fills the container on both axes.
        container.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        content = scroll
    }

    /** Shows the page, building it first when [start] has not run yet. */
    fun onStart() {
        if (content == null) {
            start()
        }
        // onShown runs on every onStart, also when the views already existed.
        presenter.state.onShown()
    }

    /** Goes back one page; false when this is the root page, so the screen closes. */
    fun onBackPressed(): Boolean {
        // The pop happens first, so current is already the page below when it is reported.
        if (!presenter.backstack.pop()) return false
        view.settingsViewModel.onUpdate(SettingsEvents.ItemChange(presenter.backstack.current))
        return true
    }

    /**
     * The view of [row]: its title (on a switch for a two-state row) and its summary. A click on it
     * goes to the row, and the row redraws it when its state changes.
     */
    private fun rowView(context: Context, row: Preference): View {
        val titleView = if (row is TwoStatePreference) Switch(context) else TextView(context)
        // The switch only shows the state; the row's click decides whether it changes.
        titleView.isClickable = false
        titleView.isFocusable = false
        val summaryView = TextView(context)
        // The lambda ignores its argument and reads the captured row. That lets the same function
        // do the first bind here and every later rebind the row asks for.
        val bind = { _: Preference ->
            titleView.text = row.title
            if (row is TwoStatePreference) (titleView as Switch).isChecked = row.checked
            summaryView.text = row.summary
            summaryView.visibility = if (row.summary == null) View.GONE else View.VISIBLE
        }
        bind(row)
        row.rebindListener = bind
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(summaryView)
            // The whole row, title and summary together, is the click target.
            setOnClickListener { row.performClick(it) }
        }
    }

    fun release() {
        // Clearing the listeners stops rows from writing into views that are about to be detached.
        presenter.state.rows.forEach { it.rebindListener = null }
        content?.let { view.getContainerView().removeView(it) }
        // Reset so that a following onStart builds the page again.
        content = null
    }

    private fun open(page: SettingsItem) {
        // Same order as onBackPressed: the backstack changes before the view model hears of the
        // page.
        presenter.backstack.push(page)
        view.settingsViewModel.onUpdate(SettingsEvents.ItemChange(page))
    }
}
