/*
 * Keeps the launcher's search bar in step with an observed SearchState and passes typed text on to
 * the current list screen. State changes go through bindState, which sets the text, enabled flag,
 * focus and keyboard, then slides the bar in or out. Whether the bar shows depends on two flags:
 * searchVisible (a state exists) and listScrolled (the results list's first visible item is below
 * the state's scroll threshold). A change to either flag re-runs animateSearchBar. Each edit
 * reaches the screen at once, while a debounced runnable opens search or runs commands that start
 * with a slash.
 */
package dralalio.launcher.ui

import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.SearchListener
import dralalio.launcher.settings.SecretCommandHelper
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.Interpolators
import dralalio.launcher.util.LazyFactory
import dralalio.launcher.util.ViewUtils
import weather.ScreenType
import weather.SearchScreen
import weather.SearchState
import weather.TextDebouncer
import weather.WallpaperColors
import weather.WorkspaceLayoutMetrics

class SearchBarController(
    private val activity: HomeActivity,
    private val launcherCore: LauncherImpl,
    private val resultsList: RecyclerView
) : RecyclerView.OnScrollListener() {
    val searchBox: View = activity.rootView.findViewById(R.id.toolbar_box)

    private val searchInput: AppCompatEditText = activity.rootView.findViewById(R.id.toolbar_text)
    private var searchVisible: Boolean = false
    /**
     * Only read in runSearch, for non-empty queries whose first character is '/'.
     */
    private val secretCommands: SecretCommandHelper by LazyFactory.create {
        SecretCommandHelper(activity, launcherCore)
    }

    /**
     * A null threshold means scroll position is ignored; listScrolled caches the last result so
     * the animation only runs when it flips.
     */
    private var scrollThreshold: Int? = null
    private var listScrolled: Boolean = false

    init {
        searchInput.typeface = launcherCore.fontManager
                .resolveTypeface(Typeface.DEFAULT_BOLD)

        launcherCore.launcherScreen.searchState.observe(activity, object : Observer<SearchState?> {
            override fun onChanged(t: SearchState?) {
                this@SearchBarController.bindState(t)
            }
        })

        searchInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Losing focus with text still present leaves the activity alone; only an empty
                // field hands over to interceptBackPressed.
                val text = searchInput.text
                if (text == null || text.isEmpty()) {
                    // The search bar lost focus while empty
                    activity.interceptBackPressed()
                }
            }
        }

        // SearchRunnable is the function type the debouncer calls back, separate from the watcher
        // below that fires on every edit.
        TextDebouncer.attach(searchInput, 3, SearchRunnable())

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val query = editable.toString()
                if (activity.isDestroyed) return

                // Edits made while no list screen exists are dropped.
                val screen = launcherCore.launcherScreen.listScreen ?: return
                // Dispatch by the current screen's type
                when (screen.type) {
                    // The casts assume each ScreenType is backed by the matching class; a screen
                    // reporting SEARCH that is not a SearchScreen would throw ClassCastException.
                    ScreenType.SEARCH -> {
                        (screen as SearchScreen).onQueryChanged(query)
                    }
                    ScreenType.CUSTOM_ICON -> {
                        (screen as SearchListener).onSearchQuery(query)
                    }
                    else -> Unit
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * A null state disables the field and hides the bar but leaves its text untouched.
     */
    private fun bindState(state: SearchState?) {
        if (state != null) {
            if (state.isActive) {
                // Only update the text view if its contents differ from the query
                val currentText = searchInput.text?.toString()

                // Skipping an identical setText avoids firing the TextWatcher again for text the
                // state already holds.
                if (currentText != state.query) {
                    // The text is different.  Update it
                    searchInput.setText(state.query)
                }
            } else {
                // Search is inactive: set the new text no matter what
                searchInput.setText(state.query)
            }
        }
        val isActive = state?.isActive ?: false
        searchInput.isEnabled = isActive

        // Handle visible properties
        val isVisible = state != null
        // The animation runs only when visibility actually changes, not on every state emission.
        if (searchVisible != isVisible) {
            searchVisible = isVisible
            animateSearchBar()
        }

        // Set focus, if we don't have it
        if (isActive && !searchInput.hasFocus()) {
            searchInput.requestFocus()
            activity.inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
        }

        scrollThreshold = state?.scrollThreshold
        if (scrollThreshold != null) {
            // Removing before adding keeps this controller registered once, however many states
            // arrive.
            resultsList.removeOnScrollListener(this)
            resultsList.addOnScrollListener(this)
            updateScrollState()
        } else {
            // This removes every scroll listener on the list, not just this controller, then
            // updateScrollState resets listScrolled to false because the threshold is now null.
            resultsList.clearOnScrollListeners()
            updateScrollState()
        }
    }

    private fun animateSearchBar() {
        // Clip bounds are refreshed before either animation starts.
        activity.updateClipBounds()

        if (isSearchVisible()) {
            // Slide in from the top
            val anim = TranslateAnimation(0f, 0f, -searchBox.bottom.toFloat(), 0f).apply {
                duration = 300
                interpolator = Interpolators.decelerate()
            }

            searchBox.startAnimation(anim)
            searchBox.visibility = View.VISIBLE
            searchInput.visibility = View.VISIBLE
        } else if (searchBox.visibility == View.VISIBLE) {
            // Slide away
            val anim = TranslateAnimation(0f, 0f, 0f, -searchBox.bottom.toFloat()).apply {
                duration = 250
                interpolator = Interpolators.accelerate()

                setAnimationListener(object : AnimationListenerAdapter() {
                    override fun onAnimationEnd(animation: Animation) {
                        if (activity.isDestroyed) return
                        // INVISIBLE is set only after the slide ends so the bar stays drawn while
                        // moving; the destroyed check skips view work after teardown.
                        searchBox.visibility = View.INVISIBLE
                    }
                })
            }

            searchBox.startAnimation(anim)
        }
    }

    inner class SearchRunnable: () -> Unit {
        override fun invoke() {
            runSearch()
        }

        fun runSearch() {
            val text: Editable? = searchInput.text

            val query: String = if (text != null) {
                text.toString()
            } else {
                ""
            }

            // Debounced runs outside the search screen do nothing, even for slash commands.
            if (launcherCore.launcherScreen.screenType != ScreenType.SEARCH) {
                // We're not in search, so don't update results
                return
            }

            // Check for secret search commands
            var isSecret = false
            // For "/theme" this passes "theme"; a true result skips openSearch. The empty check
            // keeps query[0] from running on an empty string.
            if (!TextUtils.isEmpty(query)) {
                if (query[0] == '/') {
                    isSecret = secretCommands.runCommand(query.substring(1))
                }
            }

            if (!isSecret) {
                launcherCore.launcherScreen.openSearch(activity.getHomeController())
            }
        }
    }

    private fun updateScrollState() {
        val threshold = scrollThreshold
        // Needs a LinearLayoutManager. For example, with threshold 2 and first visible position 0,
        // scrolled is true and the bar hides. An empty list reports -1, which also counts as
        // scrolled for any threshold of zero or more.
        val scrolled = threshold != null && (resultsList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() < threshold
        if (scrolled != listScrolled) {
            listScrolled = scrolled
            animateSearchBar()
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        updateScrollState()
    }

    fun applyTheme(colors: WallpaperColors) {
        // The field's background tint, text and hint colours come from the wallpaper palette's
        // primary, title and body values.
        ViewUtils.setBackgroundTintCompat(colors.primaryColor, searchInput)
        searchInput.setTextColor(colors.primaryTitleTextColor)
        searchInput.setHintTextColor(colors.primaryBodyTextColor)
    }

    fun updateToolbarHeight() {
        val metrics: WorkspaceLayoutMetrics = launcherCore.layoutMetrics
        val layoutParams = searchBox.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.height = metrics.getActionBarHeight()
        // Assigning layoutParams back is what makes the new height take effect in layout.
        searchBox.layoutParams = layoutParams
    }

    fun isSearchVisible(): Boolean {
        // For example, an existing state with the list at item 0 under a threshold of 2 gives true
        // && !true, so the bar is treated as hidden.
        return searchVisible && !listScrolled
    }
}
