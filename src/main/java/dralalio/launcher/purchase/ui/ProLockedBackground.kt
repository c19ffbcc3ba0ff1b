/*
 * Builds the locked-state purchase screen: a list of promo items shown in a RecyclerView, faded in
 * and out around the base PurchaseBackground lifecycle. The constructor fills the adapter, then
 * pushes the list content below the toolbar either at once, if the list is already laid out, or on
 * its first layout through RecyclerLayoutListener. Both paths store the list's original bottom
 * padding in bottomPadding, which onStateChanged later adds to the height it receives.
 * startAnimation and destroyAndWaitForAnimation each suspend until their fade ends.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.purchase.PromoAdapter
import dralalio.launcher.purchase.PurchaseHost
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.ExternalLinks
import util.applyWindowInsets as doOnApplyWindowInsets
import weather.awaitAnimation

/**
 * The layout is inflated by the base class from the locked purchase layout, and this class then
 * reads views out of it by id.
 */
class ProLockedBackground(
        host: PurchaseHost
): PurchaseBackground(host, R.layout.purchase_activity_locked) {

    private val scrollTracker = host.component.scrollTracker
    val context = host.activity
    private val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Holds the list's bottom padding as it was before any onStateChanged call, so repeated calls
     * add height to the same base instead of stacking up.
     */
    var bottomPadding = 0

    init {
        // Starts fully transparent so the fade-in in startAnimation begins from invisible.
        view.alpha = 0f

        recyclerView.adapter = PromoAdapter(context, host.component).also {
            // Item ids are numbered in order, so they start at 0 when there is no banner
            var id = 0
            it.setItems(listOfNotNull(
                    host.banner?.let {
                        PromoAdapter.Promo(
                                id++,
                                it.text,
                                it.icon,
                                it.badge.sku
                        )
                    },
                    PromoAdapter.Benefit(id++, context.getString(R.string.purchase_pro_benefit_calendar_and_weather), PromoAdapter.PromoCategory.BENEFIT),
                    PromoAdapter.Benefit(id++, context.getString(R.string.purchase_pro_benefit_advanced_customization), PromoAdapter.PromoCategory.BENEFIT),
                    PromoAdapter.Benefit(id++, context.getString(R.string.purchase_pro_benefit_new_pro_features), PromoAdapter.PromoCategory.BENEFIT),
                    PromoAdapter.Benefit(id++, context.getString(R.string.purchase_pro_benefit_support_development), PromoAdapter.PromoCategory.BENEFIT),
                    PromoAdapter.Header(id++, context.getString(R.string.purchase_pro_upcoming_title)),
                    PromoAdapter.Benefit(id++, context.getString(R.string.purchase_pro_upcoming_less_distractions), PromoAdapter.PromoCategory.WIP),
                    PromoAdapter.Benefit(id++, context.getString(R.string.purchase_pro_upcoming_widgets), PromoAdapter.PromoCategory.WIP),
                    PromoAdapter.Benefit(id++, context.getString(R.string.purchase_pro_upcoming_categories), PromoAdapter.PromoCategory.WIP),
                    PromoAdapter.Header(id++, context.getString(R.string.button_learn_more)),
                    PromoAdapter.Button(id++, context.getString(R.string.purchase_pro_button_all_features)) {
                        ExternalLinks.openUrl(context, "https://help.example/article/40-pro-features", null)
                    },
                    PromoAdapter.Button(id++, context.getString(R.string.purchase_pro_button_announcement)) {
                        ExternalLinks.openUrl(context, "https://blog.example/announcing-pro", null)
                    }
            ))
        }

        // The toolbar height is only known once layout has run, so the offset is applied now only
        // when no layout is pending; otherwise the listener applies it on the next layout.
        if (recyclerView.isLaidOut && !recyclerView.isLayoutRequested) {
            bottomPadding = recyclerView.paddingBottom

            val toolbarHeight = view.findViewById<View>(R.id.toolbar_background).height
            // Clips from half the toolbar height down; with a 112 px toolbar, rows are hidden
            // above y = 56 while the top padding grows by 112.
            recyclerView.clipBounds = Rect(0, (toolbarHeight/2f).toInt(), recyclerView.width, Int.MAX_VALUE)
            recyclerView.setPadding(
                    recyclerView.paddingLeft,
                    recyclerView.paddingTop + toolbarHeight,
                    recyclerView.paddingRight,
                    recyclerView.paddingBottom)
            // Returns to the first item after the padding change, so the list opens with its first
            // item in view.
            recyclerView.scrollToPosition(0)

        } else {
            recyclerView.addOnLayoutChangeListener(RecyclerLayoutListener(
                    recyclerView, this))
        }

        view.findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout).apply {
            // Sets the top padding to the current system window top inset each time insets arrive,
            // keeping the other sides as they are.
            doOnApplyWindowInsets { v, insets, _, _ ->
                val top = insets.systemWindowInsetTop
                v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            }

            rubberBandLayout = view.findViewById<RubberBandLayout>(R.id.rubber_band_layout)
        }
    }

    /**
     * The base animation runs and finishes first, then the view's fade-in is awaited before
     * returning.
     */
    override suspend fun startAnimation() {
        super.startAnimation()

        ActivityOptionsHelper.fadeIn(view).awaitAnimation()
    }

    override suspend fun destroyAndWaitForAnimation() {
        // The reverse order of startAnimation: the view fades out fully before the base teardown
        // runs.
        ActivityOptionsHelper.fadeOut(view).awaitAnimation()

        super.destroyAndWaitForAnimation()
    }

    /**
     * Bottom padding becomes the given height plus the stored base; with bottomPadding 24 and
     * height 200 the list gets 224 px.
     */
    override fun onStateChanged(height: Int) {
        recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop,
                recyclerView.paddingRight, height + bottomPadding)
    }

    // Applies the toolbar offset once the list has been laid out for the first time
    private class RecyclerLayoutListener(
            private val recyclerView: RecyclerView,
            private val background: ProLockedBackground
    ): View.OnLayoutChangeListener {
        /**
         * Does the same steps as the already-laid-out branch in the constructor, so a change to
         * one should be made in the other too.
         */
        override fun onLayoutChange(
                view: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Removed on the first callback so the toolbar offset is added only once; otherwise
            // the top padding would grow on every later layout.
            view.removeOnLayoutChangeListener(this)

            background.bottomPadding = recyclerView.paddingBottom

            val toolbarHeight = background.view.findViewById<View>(R.id.toolbar_background).height
            recyclerView.clipBounds = Rect(0, (toolbarHeight/2f).toInt(), recyclerView.width, Int.MAX_VALUE)
            recyclerView.setPadding(
                    recyclerView.paddingLeft,
                    recyclerView.paddingTop + toolbarHeight,
                    recyclerView.paddingRight,
                    recyclerView.paddingBottom)
            recyclerView.scrollToPosition(0)
        }
    }
}
