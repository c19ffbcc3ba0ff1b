package weather

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.util.FeatureFlags as SystemFeatures
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds workspace sizes derived from the last height and window insets. Padding values stay at 0
 * until updateHeight runs, and listeners are told after each recalculation.
 */
class WorkspaceLayoutMetrics(
    private val context: Context,
    private val preferences: SharedPreferences
) {
    var height = 0
        private set
    /**
     * Read once at construction, so later density changes are not picked up.
     */
    val density: Float = getDensity(context)
    val scaledDensity: Float = getScaledDensity(context)

    init {
        context.resources.getDimensionPixelSize(R.dimen.toolbar_box_margin_vertical)
    }

    // region Padding constants (from resources)
    private var actionBarHeight = 0
    var topPadding = 0
        private set
    var bottomPadding = 0
    var favoritesTopPadding = 0

    // endregion

    // region Insets
    private var windowInsets: WindowInsets? = null
    // endregion

    var layoutMode: Int = 0

    // region Listeners
    private val listeners: MutableList<LayoutListener> = mutableListOf()

    fun interface LayoutListener {
        fun onLayoutChanged(metrics: WorkspaceLayoutMetrics)
    }
    // endregion

    // region Computed properties
    /** Total available height, excluding the status bar and navigation bar insets. */
    val availableHeight: Int
        get() = height - topInset - bottomInset

    /** Available height minus the action bar height. */
    private val contentHeight: Int
        get() = availableHeight - actionBarHeight

    /** Minimum position for UI elements (top of content area). */
    val topBoundary: Int
        get() = topInset + actionBarHeight

    /** Maximum position for UI elements (bottom of content area). */
    val bottomBoundary: Int
        get() = height - bottomInset

    /**
     * Content height clamped between 80dp and 500dp.
     * @return Clamped content height in pixels.
     */
    val clampedContentHeight: Int
        get() {
            // With density 2.0 the range is 160 to 1000 px. Since 80 < 500, min never exceeds max.
            val minHeight = (80 * density).toInt()
            val maxHeight = (500 * density).toInt()
            return contentHeight.coerceIn(minHeight, maxHeight)
        }

    /**
     * Total padding around widgets (both sides).
     * Computed from resources.
     * @return Total widget padding in pixels.
     */
    val widgetPaddingTotal: Int
        get() = context.resources.getDimensionPixelSize(R.dimen.widget_padding) * 2

    /**
     * Top padding clamped to the favorites top padding range.
     * @return Clamped top padding in pixels.
     */
    val clampedTopPadding: Int
        get() {
            val minPadding =
                context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_min)
            val maxPadding =
                context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_max)
            // coerceIn throws if the min dimension resource is larger than the max.
            return topPadding.coerceIn(minPadding, maxPadding)
        }

    // endregion

    // region System inset accessors (from WindowInsets)

    /** Top inset (status bar height) from WindowInsets, or 0 if not yet available. */
    val topInset: Int
        get() {
            // Stays 0 until applyWindowInsets has stored insets.
            return windowInsets?.systemWindowInsetTop ?: 0
        }

    /** Bottom inset (navigation bar height) from WindowInsets, or 0 if not yet available. */
    val bottomInset: Int
        get() {
            return windowInsets?.systemWindowInsetBottom ?: 0
        }

    /**
     * Top portion of [WindowInsets.getSystemGestureInsets] when
     * [SystemFeatures.gestureNavigation] is set, or 0 otherwise.
     */
    val gestureTopInset: Int
        get() = if (SystemFeatures.gestureNavigation) {
            windowInsets?.systemGestureInsets?.top ?: 0
        } else {
            0
        }

    /**
     * Bottom portion of [WindowInsets.getSystemGestureInsets] when
     * [SystemFeatures.gestureNavigation] is set, or 0 otherwise.
     */
    val gestureBottomInset: Int
        get() = if (SystemFeatures.gestureNavigation) {
            windowInsets?.systemGestureInsets?.bottom ?: 0
        } else {
            0
        }

    /** Highest the top scrim may be: the status bar and the action bar below it. */
    val topScrimHeight: Int
        get() = topBoundary

    /** Maximum bottom protection from navigation bar or gesture area. */
    val maxBottomInset: Int
        get() = max(bottomInset, gestureBottomInset)
    // endregion

    // region Calculation methods
    /** Calculates the top padding for favorites area. */
    private fun computeTopPadding(): Int {
        // Example: availableHeight 2000 and density 2 give contentHeight 1000 and extraSpace 400,
        // so padding is (2000 - 1000 + 400) / 2 = 700.
        val availableHeight = availableHeight.toFloat()
        val contentHeight = 500 * density

        val extraSpace = availableHeight * 0.2f
        val padding = (availableHeight - contentHeight + extraSpace) / 2

        val computed = padding.roundToInt()
        // Uses actionBarHeight, so it must already be computed when this runs.
        return computed.coerceAtLeast(actionBarHeight)
    }

    /** Reads bottom padding from resources. */
    private fun computeBottomPadding(): Int =
        context.resources.getDimensionPixelSize(R.dimen.bottom_padding)

    /**
     * Scales clampedTopPadding by the stored ratio (default 1) and then clamps it. Example: base
     * 300 with ratio 1.5 gives 450 before clamping.
     */
    private fun computeFavoritesTopPadding(): Int {
        val basePadding = clampedTopPadding
        val multiplier = preferences.getFloat(
            "dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE",
            1f
        )
        val desiredPadding = (basePadding * multiplier).roundToInt()
        return clampFavoritesPadding(desiredPadding)
    }
    // endregion

    // region System calculations
    /** Calculates the action bar height from the current theme. */
    private fun computeActionBarHeight(): Int {
        val typedArray = context.theme.obtainStyledAttributes(
            intArrayOf(
                android.R.attr.actionBarSize
            )
        )
        // Falls back to 0 when the theme does not resolve actionBarSize.
        val actionBarHeight = typedArray.getDimension(0, 0f).toInt()
        // The TypedArray is recycled only after the value is read.
        typedArray.recycle()
        return actionBarHeight
    }

    // endregion

    // region WindowInsets handling

    /**
     * Applies new window insets, caching them and signalling whether they changed.
     * When [SystemFeatures.useInsetEquality] is set, the insets are compared with
     * [equals]; otherwise the top and bottom system window insets are compared.
     *
     * @param insets The new insets dispatched during window inset processing.
     * @return True if the insets differ from the previously cached values.
     */
    fun applyWindowInsets(insets: WindowInsets): Boolean {
        // On the first call the cached insets are null, so both branches report a change.
        if (SystemFeatures.useInsetEquality) {
            val previousInsets = windowInsets
            if (insets == previousInsets) {
                return false
            }
        } else {
            val newTopInset = insets.systemWindowInsetTop
            val newBottomInset = insets.systemWindowInsetBottom
            if (newTopInset == windowInsets?.systemWindowInsetTop &&
                newBottomInset == windowInsets?.systemWindowInsetBottom) {
                return false
            }
        }
        // The getters read insets from this cache, so it must be set before returning true.
        windowInsets = insets
        return true
    }
    // endregion

    // region Layout recalculation
    /**
     * Updates the overall height and recalculates all padding/dimension values.
     * Notifies all registered listeners after recalculation completes.
     * @param newHeight The new total height in pixels.
     */
    fun updateHeight(newHeight: Int) {
        height = newHeight
        // Recalculate all layout-dependent values in correct order
        actionBarHeight = computeActionBarHeight()
        // Depends on actionBarHeight from the line above as its lower bound.
        topPadding = computeTopPadding()
        bottomPadding = computeBottomPadding()
        // Reads clampedTopPadding, so it needs the topPadding set just before it.
        favoritesTopPadding = computeFavoritesTopPadding()

        // Notify all listeners - copy to allow removal during iteration
        for (listener in listeners.toList()) {
            listener.onLayoutChanged(this)
        }
    }

    fun getActionBarHeight(): Int {
        return actionBarHeight
    }

    /**
     * Top position for a child of [childHeight], kept at least at [minTop] and, where
     * possible, ending above [maxBottom]. On tablets, the top padding below the status bar.
     */
    fun getPaddingTop(minTop: Int, maxBottom: Int, childHeight: Int): Int {
        // On tablets, minTop, maxBottom and childHeight are ignored.
        if (DeviceInfo.isTablet()) {
            return topPadding + topInset
        }
        // Example: topPadding 300 gives 330, height 2000, bottomPadding 100 and childHeight 600
        // give (330 + 1300) / 2 = 815.
        val centered = ((scaledTopPadding + (height - bottomPadding - childHeight)) / 2)
            .coerceAtLeast(minTop)
        if (centered + childHeight > maxBottom) {
            // If the child cannot fit between minTop and maxBottom, minTop wins and the child runs
            // past maxBottom.
            return minTop.coerceAtLeast(maxBottom - childHeight)
        }
        return centered
    }

    /** Top padding scaled by 1.1×. */
    val scaledTopPadding: Int
        get() = (topPadding * 1.1f).toInt()

    /**
     * Resolves a child's top position from its desired center y, keeping it at least at
     * [topBoundary] and, where possible, above [bottomBoundary].
     *
     * @param centerY     The desired center y position (in px).
     * @param childHeight The child's height (in px).
     * @return The top position where the child should be placed.
     */
    fun computeChildTop(centerY: Int, childHeight: Int): Int {
        val minTop = topBoundary
        val maxBottom = bottomBoundary
        val preferredMinTop = (topInset + topPadding).coerceAtLeast(minTop)
        // Example: centerY 1000 and childHeight 301 give 150.5, truncated to 150, so top is 850.
        var top = centerY - (childHeight / 2f).toInt()
        if (top < preferredMinTop) {
            // The child is never pushed below its requested center, and never above topBoundary.
            top = preferredMinTop.coerceAtMost(centerY).coerceAtLeast(minTop)
        }
        // The bottom limit is applied last, but topBoundary still overrides it.
        return if (top + childHeight > maxBottom) (maxBottom - childHeight).coerceAtLeast(minTop) else top
    }

    /** Returns the toolbar height: the theme's action bar size plus the toolbar padding. */
    val toolbarHeight: Int
        get() = computeActionBarHeight() +
            context.resources.getDimension(R.dimen.toolbar_padding_size).toInt()

    // endregion

    // region Scrollbar calculations

    /**
     * Returns the scrollbar offset for a given scroll section position,
     * clamped between half and all of the content height.
     * @param section The scroll section index.
     * @return Pixel offset for the scrollbar thumb.
     */
    fun computeScrollbarOffset(section: Int): Int {
        // Equals contentHeight, and is floored at 0 so the clamp range stays valid.
        val rawSpan = availableHeight - actionBarHeight
        val safeSpan = max(rawSpan, 0)

        val sectionSize = context.resources.getDimension(R.dimen.scrollbar_section_size)
        val position = (section * sectionSize).toInt()

        // Calculate min/max bounds for clamping
        val minOffset = (safeSpan / 2f).toInt()
        val maxOffset = safeSpan

        // Example: a span of 1200 with section 3 and size 100 gives 300, which is raised to the
        // minimum of 600.
        return position.coerceIn(minOffset, maxOffset)
    }
    // endregion

    // region Listener management
    /**
     * Registers a listener for layout changes.
     * @param listener The listener to add.
     * @param invokeImmediately If true, calls the listener immediately with current values.
     */
    fun addListener(listener: LayoutListener, invokeImmediately: Boolean) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(listener)
        if (invokeImmediately) {
            // Called before updateHeight, the listener sees height and paddings as 0.
            listener.onLayoutChanged(this)
        }
    }

    /**
     * Unregisters a previously added layout listener.
     * The listener will no longer receive layout change notifications.
     *
     * @param listener The listener to remove.
     */
    fun removeListener(listener: LayoutListener) {
        listeners.remove(listener)
    }

    /** Clamps a candidate favorites padding value to the allowed range. */
    fun clampFavoritesPadding(candidate: Int): Int {
        // Can be negative when the insets exceed height, for example before updateHeight.
        val upperBound = min(
            context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max),
            height - maxBottomInset - topInset
        )
        // Capping at upperBound keeps lower ≤ upper, so coerceIn cannot throw.
        val lowerBound = min(
            context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_min),
            upperBound
        )
        return candidate.coerceIn(lowerBound, upperBound)
    }

    /** Persists favorites padding as a ratio of the computed padding so it scales with different screen dimensions. */
    fun saveFavoritesTopPadding() {
        // Inverse of computeFavoritesTopPadding. Example: 450 / 300 stores 1.5.
        val ratio = favoritesTopPadding.toFloat() / clampedTopPadding.toFloat()
        val editor = preferences.edit()
        editor.putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", ratio)
        // apply() writes asynchronously.
        editor.apply()
    }

    /**
     * Clamps a widget's initial height:
     * - Widgets taller than one virtual cell get at least two virtual cells
     * - Other widgets get at least the minimum initial height
     *
     * @param height The widget's initial height in pixels.
     * @return The clamped height.
     */
    fun clampWidgetHeight(height: Int): Int {
        val virtualCellHeight = context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)
        // Example: with a cell of 100, height 150 becomes 200, while 80 is raised to
        // widget_min_initial_height.
        return if (height > virtualCellHeight) {
            // Widget is >1 virtual cell tall - ensure at least 2 virtual cells
            max(height, virtualCellHeight * 2)
        } else {
            // Widget is ≤1 virtual cell tall - use minimum height
            val minInitialHeight = context.resources.getDimensionPixelSize(R.dimen.widget_min_initial_height)
            max(height, minInitialHeight)
        }
    }

    fun getMinWidgetSize(appWidget: AppWidgetProviderInfo): Point {
        // Multiplied by density and truncated. Example: 110 × 2.625 = 288.75 becomes 288.
        val width = (appWidget.minWidth * density).toInt()
        val height = (appWidget.minHeight * density).toInt()
        return Point(width, height)
    }

    // endregion

    companion object {
        // region Utility methods
        /**
         * Retrieves the display density scale factor.
         * @param context Context suitable for accessing display metrics.
         * @return The display density.
         */
        fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }

        /**
         * Retrieves the scaled density for text/font sizing.
         * @param context Context suitable for accessing display metrics.
         * @return The scaled density factor.
         */
        fun getScaledDensity(context: Context): Float {
            return context.resources.displayMetrics.scaledDensity
        }
        // endregion
    }
}
