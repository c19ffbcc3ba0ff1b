/*
 * Models one app widget as a launcher list item. It loads its layout state (width percent, stored
 * height, flags, alignment) from a WidgetEntity, combines it with the provider's resize limits,
 * and turns that into a pixel size for an AppWidgetHostView. The constructor runs applyOptions,
 * and applyProviderInfo must run before updateWidgetSize, because the size pass throws while the
 * resize minimums are still 0. After each size pass, needsResize blocks further unforced passes
 * until a setter clears it. Size and flag changes are written back through the widget DAO.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.util.SwitchCaseException
import weather.AppSource
import weather.ItemOperation
import weather.ListItemBase
import weather.MathUtils
import weather.PackageUser
import weather.ContextResources
import weather.WidgetIcon
import weather.WidgetListItem
import weather.density
import weather.report
import kotlin.math.max
import kotlin.math.min

class LauncherWidget(
    appComponent: AppComponent,
    widget: WidgetEntity
) : WidgetListItem(
    appComponent,
    PackageUser(widget.packageName, widget.userHandle(appComponent.context)),
    ItemOperation(widget.id, 1)
) {
    private val layoutMetrics = appComponent.layoutMetrics
    private var resizedWidth = 0

    val widgetInfo = AppSource(widget.provider, widget.userHandle(appComponent.context))
    var widgetId = widget.widgetId

    override val isRemovable = true
    override val isPersistable = true
    override val isDraggable = true

    var alignment = 0

    var height = 0
        private set
    var minHeight = 0
        private set
    /**
     * Pixel height converted from the stored dp value; height only follows it through
     * setMinResizeHeight or setScaledHeight.
     */
    private var scaledHeight = 0
    var allocationFlags = 0

    private var flags = 0
    var intent: Intent? = null

    private var widthPercent = 0
    private var minResizeWidth = 0
    private var minResizeHeight = 0

    /**
     * Set true at the end of updateWidgetSize, which then returns early unless forced;
     * setScaledHeight, setWidthPercent and setExpandedFlag clear it.
     */
    private var needsResize = false

    /**
     * Whether the icon was loaded and is kept.
     */
    val cachedIconLoaded: Boolean
        get() = isLoaded()

    init {
        applyOptions(widget)
    }

    /**
     * Height becomes the larger of the two, e.g. a minimum of 100 and a scaled height of 80 give
     * 100.
     */
    private fun setMinResizeHeight(height: Int) {
        minResizeHeight = height
        this.height = max(height, scaledHeight)
    }

    /**
     * Keeps the result between the provider-derived minimum and the max dimension resource.
     */
    fun clampHeight(height: Int): Int {
        return MathUtils.clamp(
            height,
            minResizeHeight,
            context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        )
    }

    /**
     * The provider's minimum resize width is raised to at least the resource minimum, and the
     * minimum resize height is forced into the resource range.
     */
    fun applyProviderInfo(providerInfo: AppWidgetProviderInfo) {
        val resources = context.resources
        val minWidth = resources.getDimensionPixelSize(R.dimen.widget_min_resize_width)
        minResizeWidth = max(providerInfo.minResizeWidth, minWidth)
        val minHeight = resources.getDimensionPixelSize(R.dimen.widget_min_resize_height)
        val maxHeight = resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        setMinResizeHeight(MathUtils.clamp(providerInfo.minResizeHeight, minHeight, maxHeight))
        this.minHeight = providerInfo.minHeight
    }

    fun applyWidgetSize() {
        // Truncates on conversion, e.g. 301px at density 2.0 stores 150dp.
        val heightDp = (height / density(context)).toInt()
        launcher.database.widgetDao.updateSize(itemInfo.id, widthPercent, heightDp)
    }

    fun applyOptions(widget: WidgetEntity) {
        // widgetId is initialised before the init block, so the first call compares the entity
        // with itself; a mismatch throws IllegalArgumentException.
        require(widget.widgetId == widgetId) { "Widget id doesn't match" }

        widthPercent = widget.widthPercent
        // heightDp is in dp and is converted to pixels here.
        scaledHeight = (widget.heightDp * density(context)).toInt()
        flags = widget.flags
        alignment = widget.alignment

        bind(
            modelId = widget.id,
            label = widget.label,
            sortLabel = widget.normalizedLabel,
            icon = null,
            rank = 0,
            section = NavItem.none,
            priority = 0,
            position = 0
        )
    }

    fun setScaledHeight(scaledHeight: Int) {
        this.scaledHeight = scaledHeight
        height = scaledHeight
        needsResize = false
    }

    fun hasFlag(flag: Int): Boolean {
        // True only when every bit of flag is set, not just any of them.
        return (flags and flag) == flag
    }

    fun hasNoFlags(): Boolean {
        // Looks only at the low six bits; bit 0x40 is ignored here.
        return (flags and 0x3f) == 0
    }

    fun setFlag(flag: Int, enabled: Boolean) {
        flags = if (enabled) {
            flags or flag
        } else {
            flags and flag.inv()
        }
    }

    override fun loadIcon(): Drawable {
        val widgetIcon = WidgetIcon(
            context,
            ContextResources.getDrawable(context, R.drawable.ic_widgets_24dp),
            ContextResources.getColor(context, R.color.white),
            ContextResources.getColor(context, R.color.niagara_mid_blue)
        )
        // Adds the work-profile badge for the owning user when there is one.
        return context.packageManager.getUserBadgedIcon(widgetIcon, owner.user)
    }

    override fun launch(launcher: LauncherImpl, sourceView: View?, sourceItem: ListItemBase?, options: Bundle?) {
    }

    override fun onActivate(launcher: LauncherImpl) {
        // The widget is removed only after the user confirms the dialog.
        openRemoveConfirmationDialog(R.string.dialog_remove_widget) { _, _ ->
            launcher.widgetHost.removeWidget(this)
        }
    }

    fun updateWidgetOptions() {
        launcher.database.widgetDao.updateFlags(itemInfo.id, flags)
    }

    private class WidgetSizeTask(
        private val view: AppWidgetHostView,
        private val width: Int,
        private val height: Int
    ) : Runnable {
        override fun run() {
            // The same dp size is passed as both minimum and maximum, so the provider sees one
            // fixed size.
            view.updateAppWidgetSize(null, width, height, width, height)
        }
    }

    fun updateWidgetSize(container: View, hostView: AppWidgetHostView, forced: Boolean) {
        if (needsResize && !forced) return

        // A zero-width container is reported and skipped instead of throwing like the check below.
        if (container.width <= 0) {
            RuntimeException("Root view width is zero. Aborting updating widget size").report()
            return
        }

        if (minResizeWidth <= 0 || minResizeHeight <= 0 || container.width <= 0 || height <= 0) {
            val info = "At least one widget dimension is invalid (<= 0): " +
                "containerWidth=${container.width}, " +
                "minResizeWidth=$minResizeWidth, " +
                "minResizeHeight=$minResizeHeight, " +
                "height=$height"
            throw IllegalStateException(info)
        }

        // Add parent margins
        var parentWidth = container.width
        // The container's width excludes its own margins, so adding them back gives the full
        // available width.
        val layoutParams = container.layoutParams as ViewGroup.MarginLayoutParams
        parentWidth += layoutParams.marginStart
        parentWidth += layoutParams.marginEnd

        // Adjust the container's margins according to the alignment
        val resources = context.resources
        val margin = resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
        val marginEnd = resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin_end_combined)
        // Negative margins widen the container. With margin 16 and marginEnd 24, alignment 0 gives
        // (0, -8) and alignment 1 gives (-16, -24).
        val margins = when (alignment) {
            0 -> Pair(0, -(marginEnd - margin))
            1 -> Pair(-margin, -marginEnd)
            else -> throw SwitchCaseException(alignment)
        }
        val params = container.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = margins.first
        params.marginEnd = margins.second
        container.layoutParams = params
        // Subtracting the negative margins adds them back, e.g. -16 and -24 widen parentWidth by
        // 40.
        parentWidth -= margins.first
        parentWidth -= margins.second

        // Subtract padding to get final width
        parentWidth -= layoutMetrics.widgetPaddingTotal

        val rawWidth = widthPercent / 100f * parentWidth
        val maxWidth = parentWidth
        // A percentage width can't go below minResizeWidth, capped at parentWidth. For example,
        // 50% of 1000 is 500, which is raised to 600 when minResizeWidth is 600.
        resizedWidth = max(rawWidth.toInt(), min(maxWidth, minResizeWidth))
        val widthDp = (resizedWidth / density(context)).toInt()
        val heightDp = (height / density(context)).toInt()
        // The provider size update runs later on the main looper; the host view layout params
        // below are set immediately.
        Handler(Looper.getMainLooper()).post(
            WidgetSizeTask(hostView, widthDp, heightDp)
        )

        var gravity = Gravity.CENTER_HORIZONTAL
        // Bit 0x40, the one setExpandedFlag toggles, aligns the widget to the start instead of
        // centring it.
        if (hasFlag(0x40)) {
            gravity = Gravity.START
        }

        hostView.layoutParams = FrameLayout.LayoutParams(resizedWidth, height, gravity)
        needsResize = true
    }

    fun setExpandedFlag(expanded: Boolean) {
        needsResize = false
        flags = if (expanded) {
            flags or 0x40
        } else {
            flags and 0x40.inv()
        }
    }

    fun clearFlags() {
        // Keeps only the low six bits, dropping 0x40 and every higher flag.
        flags = flags and 0x3f.inv()
    }

    fun setWidthPercent(widthPercent: Int) {
        this.widthPercent = widthPercent
        needsResize = false
    }
}
