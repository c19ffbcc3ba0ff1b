/*
 * Runs the launcher's home screen: it inflates the home layout, wires the list, scrollbar, search
 * bar and floating button controllers, and keeps the system bars and inset-driven layout in step
 * with settings, purchase state and wallpaper events. Window insets and layout changes both flow
 * into updateInsetLayout, which is held back until the first global layout sets layoutReady.
 * Status bar hiding is worked out from autoHideEnabled, lightSystemBars and hideStatusBarOverride,
 * and applySystemUi turns them into window flags. Events from the navigation controller arrive
 * through LiveData and coroutine flows tied to this activity's lifecycle. Listeners registered in
 * onCreate are removed in onDestroy.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import weather.AppSource
import dralalio.launcher.util.FeatureFlags
import weather.HomeController
import weather.NavigationController
import weather.NavigationEvent
import weather.PluginIntentHelper
import weather.SettingsEvent
import weather.WorkspaceLayoutMetrics
import weather.clamp
import weather.dimen

import dralalio.launcher.dialog.DialogStyle
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.scrollbar.RecyclerScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.ViewUtils

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.launch

import kotlin.math.abs

import dralalio.launcher.R

class HomeActivity : ImmersiveLauncherActivity(),
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnApplyWindowInsetsListener,
        PurchaseModel.PurchaseListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnLayoutChangeListener {
    val viewRecycler = ViewRecycler()
    /**
     * Stays false until the first onGlobalLayout, so inset and layout-change callbacks that arrive
     * earlier do not touch views that have not been measured yet.
     */
    private var layoutReady = false

    override lateinit var rootView: ViewGroup
    lateinit var scrollController: RecyclerScrollbarController
    private lateinit var scrollbarHandle: ScrollbarHandle
    private lateinit var scrollView: ScrollbarView
    private lateinit var largeFab: FloatingActionButton

    private lateinit var topGuideline: Guideline
    private lateinit var bottomGuideline: Guideline
    private lateinit var topScrim: View
    private lateinit var bottomScrim: View

    private lateinit var layoutMetrics: WorkspaceLayoutMetrics
    private lateinit var homeController: HomeController
    private lateinit var navigationController: NavigationController
    lateinit var swipeController: HomeSwipeController
    private lateinit var searchBarController: SearchBarController

    /**
     * Last focus state reported to onWindowFocusChanged; onNewIntent reads it to tell whether home
     * was pressed while home was already showing.
     */
    private var windowFocused = false
    /**
     * Set by demo mode; it forces the status bar and the navigation bar hidden, whatever the
     * preference or purchase state says.
     */
    private var hideStatusBarOverride = false

    /**
     * True while the status bar is hidden; applySystemUi reads it, and updateSystemUiIfEnabled
     * does nothing while it is set.
     */
    private var autoHideEnabled = false
    private var lightSystemBars = false
    private var scrimViews: Array<View> = emptyArray()

    /** The system's minute ticks while home is in front, handed on as the launcher's ticks. */
    private val timeTicks = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Uptime is used as the tick time, so the value keeps counting up even when the wall
            // clock is changed.
            component.activityObserver.resumeTicks.tick(SystemClock.uptimeMillis())
        }
    }

    /**
     * Writes [systemUiFlags] to the window together with the flags this activity adds: the
     * hidden status bar while auto hide is on, and dark bar icons over a light wallpaper.
     */
    @Suppress("DEPRECATION")
    private fun applySystemUi() {
        var flags = systemUiFlags
        if (autoHideEnabled) {
            // IMMERSIVE_STICKY lets an edge swipe show the bars for a moment without clearing the
            // fullscreen flag, so the bar hides again by itself.
            flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // The light status bar flag exists only from API 23, so the version check keeps it off
        // older systems.
        if (lightSystemBars && FeatureFlags.isAtLeastM) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Hides the status bar while [enabled]; a swipe from the edge shows it for a moment.
     */
    private fun setAutoHideEnabled(enabled: Boolean) {
        autoHideEnabled = enabled
        applySystemUi()
    }

    /**
     * Hides or shows the navigation bar; auto hide of the status bar goes with a hidden one.
     */
    private fun setNavigationHidden(hidden: Boolean) {
        // This can only turn auto hide on; it never clears it. setHideStatusBarOverride calls
        // updateStatusBar right after this, which works out autoHideEnabled again.
        autoHideEnabled = autoHideEnabled || hidden
        applySystemUi()
    }

    /**
     * The views that darken the content behind the status and navigation bars.
     */
    private fun setScrimViews(vararg views: View) {
        scrimViews = arrayOf(*views)
    }

    /**
     * Follows the wallpaper while the system bars are shown: [dark] shows the scrims behind the
     * bars, [light] gives the bars dark icons. Nothing changes while the status bar is hidden.
     */
    private fun updateSystemUiIfEnabled(dark: Boolean, light: Boolean) {
        if (autoHideEnabled) {
            return
        }
        for (scrim in scrimViews) {
            scrim.alpha = if (dark) 1f else 0f
        }
        lightSystemBars = light
        applySystemUi()
    }


    /**
     * Sizes the guidelines, scrims, list padding and fade edges from the current insets in
     * layoutMetrics. It is called after the first global layout, on inset changes and on vertical
     * layout changes, and ends by requesting a layout and a redraw.
     */
    private fun updateInsetLayout() {
        val topInset = layoutMetrics.topInset
        val bottomPadding = layoutMetrics.bottomPadding

        val topLp = topGuideline.layoutParams as ConstraintLayout.LayoutParams
        // The params are assigned again only when the value changed, because each assignment asks
        // for a new layout pass.
        if (topLp.guideBegin != topInset) {
            topLp.guideBegin = layoutMetrics.topInset
            topGuideline.layoutParams = topLp
        }

        val bottomLp = bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (bottomLp.guideEnd != bottomPadding) {
            bottomLp.guideEnd = layoutMetrics.bottomPadding
            bottomGuideline.layoutParams = bottomLp
        }

        // For example, scaledDensity 2.75 and bottomPadding 132 give 22 + 132 = 154 px as the
        // candidate bottom scrim height.
        val actionBarHeight = (8 * layoutMetrics.scaledDensity).toInt() + bottomPadding

        val bottomScrimHeight = clamp(actionBarHeight, layoutMetrics.getActionBarHeight())
        // For example, a top inset of 80 px gives a top scrim candidate of 200 px, passed to clamp
        // with the metrics' own top scrim height.
        val topScrimHeight = clamp((topInset * 2.5).toInt(), layoutMetrics.topScrimHeight)

        swipeController.updateListPadding(topInset, bottomScrimHeight)

        topScrim.layoutParams = topScrim.layoutParams.apply { height = topScrimHeight }

        // A bottom inset larger than a gesture bar means a button navigation bar that needs a scrim
        val hasButtonNav = bottomPadding > dimen(R.dimen.max_gesture_nav_bar_size)
        bottomScrim.visibility = if (hasButtonNav) View.VISIBLE else View.GONE

        if (hasButtonNav) {
            bottomScrim.layoutParams = bottomScrim.layoutParams.apply { height = bottomScrimHeight }
        }

        val topFadeLength = (topInset * 1.5f).toInt()
        // With gesture navigation there is no bottom scrim, so the list gets no bottom fade; a top
        // inset of 80 still gives a 120 px top fade.
        val bottomFadeLength = if (hasButtonNav) bottomScrimHeight else 0

        scrollView.setFadeLengths(topFadeLength, bottomFadeLength)

        // The height is updated after the paddings are set so the toolbar height and clip bounds
        // that follow use the new metrics.
        layoutMetrics.updateHeight(rootView.height)
        searchBarController.updateToolbarHeight()
        updateClipBounds()
        rootView.requestLayout()
        rootView.invalidate()
    }

    private fun updateStatusBar() {
        val prefs = component.preferences
        // The preference only takes effect while the purchase state reports pro. The override
        // hides the status bar either way.
        val hidden = prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false) &&
                component.purchaseHelper.getPurchaseStatus().isPro
        setAutoHideEnabled(hidden || hideStatusBarOverride)
    }

    /**
     * A true argument hands orientation to the system (UNSPECIFIED). False fixes it to NOSENSOR,
     * so turning the device does not rotate home.
     */
    private fun setOrientationLocked(locked: Boolean) {
        requestedOrientation = if (locked) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        }
    }

    /**
     * LiveData observers are bound to this activity and skip null values. The three coroutines run
     * in lifecycleScope, so their collection stops when the activity is destroyed.
     */
    private fun observeChanges() {
        val scrollbarController = component.scrollbarController
        scrollbarController.getItemsData().observe(this) {
            it?.let {
                scrollController.setSections(it)
            }
        }
        scrollbarController.getVisibilityData().observe(this) {
            it?.let {
                scrollController.setForceVisible(it)
            }
        }

        val gestureController = component.gestures
        gestureController.observe(this, largeFab)

        component.settingsLoader.colors.observe(this) {
            it?.let {
                scrollController.setHandleColor(it.primaryColor, it.primaryTitleTextColor)
                searchBarController.applyTheme(it)
                component.gestures.applyColors(largeFab, it)
            }
        }

        lifecycleScope.launch {
            navigationController.visibilityFlow.collect {
                swipeController.onVisibilityChanged(it)
            }
        }

        lifecycleScope.launch {
            navigationController.settingsEvents.collect {
                when (it) {
                    // NINE hides the bar scrims and TEN shows them. Neither asks for dark bar
                    // icons, and both are ignored while the status bar is hidden.
                    SettingsEvent.NINE -> updateSystemUiIfEnabled(dark = false, light = false)
                    SettingsEvent.TEN -> updateSystemUiIfEnabled(dark = true, light = false)
                    SettingsEvent.SEVEN -> scrollController.smoothScrollToTop()
                    SettingsEvent.EIGHT -> component.scrollbarController.clearPending(scrollController)
                    SettingsEvent.THREE -> swipeController.setClosing(false)
                    SettingsEvent.TWO -> swipeController.setClosing(true)
                    SettingsEvent.ONE -> swipeController.close()
                    SettingsEvent.FIVE -> scrollController.cancelScroll()
                    SettingsEvent.SIX -> scrollController.stopDragging(false)
                    SettingsEvent.FOUR -> {
                        // The flag is written only the first time settings are opened; later opens
                        // skip the write.
                        if (!component.preferences.getBoolean(
                                        "dralalio.launcher.key.SETTINGS_OPENED", false)) {
                            val editor = component.preferences.edit()
                            editor.putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
                            editor.apply()
                        }
                        component.analytics.logEvent("hsi_open_settings")
                        startActivity(Intent(this@HomeActivity, SettingsActivity::class.java))
                        // Settings slides in from the bottom while home slides out at the top.
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
                    }
                    else -> {}
                }
            }
        }

        lifecycleScope.launch {
            navigationController.events.collect {
                when (it) {
                    NavigationEvent.ONE -> restartActivity()
                    else -> {}
                }
            }
        }
    }

    /**
     * Runs from onCreate right after setContentView, so every findViewById here finds the inflated
     * home layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews() {
        val rootView = findViewById<ViewGroup>(R.id.root_view)
        this.rootView = rootView
        
        val scrollView = rootView.findViewById<ScrollbarView>(R.id.scroll_view)
        this.scrollView = scrollView
        this.scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)
        
        val recyclerView = scrollView.findViewById<RecyclerView>(R.id.recycler_view)
        this.largeFab = rootView.findViewById(R.id.large_fab)
        this.topGuideline = rootView.findViewById(R.id.guideline_top)
        this.bottomGuideline = rootView.findViewById(R.id.guideline_bottom)

        val listener = object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Only a fling that is mostly upward counts: for example velocityY -2000 and
                // velocityX 500 give 2000 > 500, while a mostly sideways or downward fling falls
                // through to false.
                when {
                    -velocityY > abs(velocityX) -> {
                        if (!this@HomeActivity.isDestroyed && component.launcherScreen
                                .canHandleView(largeFab)) {
                            return true
                        }
                    }
                }
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                // A long press on the button is passed to the screen state as an action on that
                // view.
                component.launcherScreen.onViewAction(largeFab)
            }

            override fun onScroll(
                e1: MotionEvent,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {}

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // The tap reaches the screen state once, through the button's click listener
                // (GestureController), which the button runs after this detector.
                return true
            }
        }

        GestureDetector(this, listener).also {
            it.setIsLongpressEnabled(true)
            // The detector only watches the touches. The listener always returns false, so the
            // button still gets every event and runs its own click and press handling.
            largeFab.setOnTouchListener { _, event ->
                it.onTouchEvent(event)
                false
            }
        }

        val bottomScrim = rootView.findViewById<View>(R.id.scrim_view_bottom)
        this.bottomScrim = bottomScrim
        topScrim = rootView.findViewById(R.id.scrim_view_top)

        setScrimViews(topScrim, bottomScrim)

        // The search bar controller is built first because HomeSwipeController takes it as an
        // argument.
        this.searchBarController = SearchBarController(this, component, recyclerView)
        this.swipeController =
                HomeSwipeController(
                    component,
                    recyclerView,
                    this.scrollView,
                    this.scrollbarHandle,
                    this.searchBarController
                )
    }

    private fun handleCloseAppIntent(intent: Intent) {
        // A null config means the intent asks for no close animation, and nothing happens.
        // Otherwise any open animation views are closed first, so a new one does not stack on an
        // old one.
        val config = CloseAppConfig.resolve(intent)
        if (config != null) {
            closeAppAnimations()
            CloseAppAnimationView.show(this, config)
        }
    }

    /**
     * Back is always consumed here, so it never reaches the platform's default handling. The base
     * class gets the first chance, and only then does homeController handle it.
     */
    override fun interceptBackPressed(): Boolean {
        if (super.interceptBackPressed()) {
            return true
        }

        homeController.onBackPressed()

        return true
    }

    fun findItemView(source: AppSource): View? {
        return swipeController.findItemView(source)
    }

    override fun onPurchaseChanged(purchase: PurchaseFlags) {
        updateStatusBar()
    }

    /**
     * The order matters: setNavigationHidden can only turn auto hide on, and updateStatusBar then
     * sets autoHideEnabled from the preference or the override. Turning the override off therefore
     * clears auto hide unless the preference still asks for it.
     */
    fun setHideStatusBarOverride(hide: Boolean) {
        hideStatusBarOverride = hide
        setNavigationHidden(hide)
        updateStatusBar()
    }

    /**
     * Demo mode hides the status and navigation bars whatever the settings say, e.g. for
     * screenshots. Each call turns it on or off.
     */
    fun toggleDemoMode() {
        setHideStatusBarOverride(!hideStatusBarOverride)
    }

    /**
     * While the search box shows, the list is clipped from the box's vertical centre downward. For
     * example, y 40 and height 96 give a clip top of 88, so list content above that line is not
     * drawn.
     */
    fun updateClipBounds() {
        if (!searchBarController.isSearchVisible()) {
            scrollView.clipBounds = null
        } else {
            val searchBox = searchBarController.searchBox
            val clipTop = (searchBox.y + searchBox.height / 2f).toInt()
            scrollView.clipBounds = Rect(0, clipTop, scrollView.width, scrollView.height)
        }
    }

    fun closeAppAnimations() {
        val rootView = getContainerView()
        // The loop walks from the last child down to the first. If close removes a child, the ones
        // still to visit keep their indexes.
        var i = rootView.childCount - 1
        while (true) {
            if (i < 0) {
                return
            }

            val child = rootView.getChildAt(i)
            if (child is CloseAppAnimationView) {
                child.close(false)
            }

            i--
        }
    }

    fun getNavigationController(): NavigationController {
        return navigationController
    }

    fun getHomeController(): HomeController {
        return homeController
    }

    override val dialogStyle: DialogStyle
        get() {
            return DialogStyle.HOME
        }

    override fun getContainerView(): ViewGroup {
        return rootView
    }

    /**
     * Layout is updated only when the metrics report a change and the first layout is done; before
     * that, onGlobalLayout does the first update. The insets are returned as they came, so child
     * views still get them.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        if (!isDestroyed) {
            if (layoutMetrics.applyWindowInsets(insets)) {
                if (layoutReady) {
                    updateInsetLayout()
                }
            }
        }
        return insets
    }

    /**
     * The token can still be null at this point, so onGlobalLayout asks for it again once the
     * views have been laid out.
     */
    override fun onAttachedToWindow() {
        window?.decorView?.windowToken?.let {
            component.scrollTracker.requestToken(it)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate so the home views are inflated in the chosen font.
        TypefaceLayoutFactory.install(this)
        super.onCreate(savedInstanceState)
        ViewUtils.updateRtl(resources)

        // Rotation is left to the system when the resource or the feature flag allows it;
        // otherwise it is fixed.
        setOrientationLocked(
            resources.getBoolean(R.bool.allow_rotation) || FeatureFlags.isRotationAllowed()
        )

        // The theme is set before setContentView, so the inflated views use it.
        setTheme(component.settingsLoader.theme)

        setContentView(R.layout.home_activity)

        homeController = HomeController(this, component)
        layoutMetrics = component.layoutMetrics

        // bindViews creates swipeController, so it must run before createScrollController and
        // observeChanges.
        bindViews()

        scrollController = swipeController.createScrollController()
        navigationController = NavigationController(component, this)
        // The false argument is passed on to addListener; onDestroy removes this same listener.
        layoutMetrics.addListener(scrollController, false)

        rootView.setOnApplyWindowInsetsListener(this)
        rootView.addOnLayoutChangeListener(this)
        // The global layout listener removes itself on its first call, so it gives a single signal
        // that the first layout is done.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        observeChanges()

        component.preferences
                .registerOnSharedPreferenceChangeListener(this)

        component.purchaseHelper.addListener(this, calledNow = false)
        component.iconLoader.onShapeRelevantChange(component)

        // Called once here because the purchase listener is added with calledNow = false and does
        // not report the current state.
        updateStatusBar()

        homeController.init()

        Configuration(resources.configuration)

        // Each value is handled against this activity, and then the activity finishes.
        component.launcherScreen.listeners.observe(this) {
            it.handle(this@HomeActivity)
            finish()
        }

        val action = intent.action
        // The plugin edit-setting action opens settings through the same SettingsEvent.FOUR path
        // that the settings button uses.
        if (action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING") {
            val validIntent = PluginIntentHelper.isValid(intent)
            // Edit mode opens only for an intent the helper accepts.
            if (validIntent) {
                component.launcherScreen.post(SettingsEvent.FOUR)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Everything onCreate registered is released here: the swipe controller, the preference
        // and purchase listeners, the metrics listener and the home controller.
        swipeController.release()

        component.preferences
                .unregisterOnSharedPreferenceChangeListener(this)
        component.purchaseHelper.removeListener(this)
        layoutMetrics.removeListener(scrollController)
        homeController.release()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        if (FeatureFlags.screenshotMode) {
            closeAppAnimations()
        }
    }

    override fun onGlobalLayout() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // layoutReady is set before the destroyed check, so later callbacks are no longer held
        // back even when this one returns early.
        layoutReady = true
        if (isDestroyed) {
            return
        }

        updateInsetLayout()
        window?.decorView?.windowToken?.let {
            component.scrollTracker.requestToken(it)
        }
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (!layoutReady) {
            return
        }

        // Only changes to top or bottom matter here; a layout change that only moves left or right
        // does not resize the bar areas.
        if (oldTop != top || oldBottom != bottom) {
            updateInsetLayout()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (Intent.ACTION_MAIN == intent.action) {
            if (FeatureFlags.screenshotMode) {
                handleCloseAppIntent(intent)
            }

            val categories = intent.categories

            // Home is checked first, so an intent that carries both categories goes only to
            // onHomeIntent.
            categories?.let {
                when {
                    it.contains(Intent.CATEGORY_HOME) -> {
                        // fromHome is true only when home already has focus and the intent did not
                        // bring the task to the front, which is the case of pressing home while
                        // home is already showing.
                        val fromHome = windowFocused && (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        homeController.onHomeIntent(this, fromHome)
                    }
                    it.contains(Intent.CATEGORY_LAUNCHER) -> {
                        homeController.onLauncherIntent()
                    }
                }
            }
        }
    }

    override fun onPause() {
        component.launcherScreen.onPaused()
        // The receiver is registered in onResume and removed here, so each register has one
        // matching unregister.
        unregisterReceiver(timeTicks)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        component.launcherScreen.onResumed()
        registerReceiver(timeTicks, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // The key can be null when preferences are cleared, and then nothing is done.
        if (key == "dralalio.launcher.key.HIDE_STATUS_BAR") {
            updateStatusBar()
        }
    }

    override fun onStart() {
        super.onStart()
        // Each time home becomes visible, the scroll view goes back to its home position before
        // the controller's onStart runs.
        scrollView.returnToHome()
        homeController.onStart()
    }

    override fun onStop() {
        super.onStop()
        homeController.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowFocused = hasFocus
        // The flags are written again each time focus comes back, in case the system changed them
        // while another window had focus.
        if (hasFocus) {
            applySystemUi()
        }
    }

    override val systemUiFlags: Int
        get() {
            return if (hideStatusBarOverride) {
                // LAYOUT_HIDE_NAVIGATION is always set, so the content is laid out behind the
                // navigation bar. The bar itself is hidden only while the demo override is on.
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }
}
