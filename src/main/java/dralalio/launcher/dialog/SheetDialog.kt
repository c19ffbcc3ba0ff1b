/*
 * Shows a dialog as a bottom sheet over a dimmed background inside the host's root view.
 * Construction adds the dim view and a sheet container to the root, inflates the subclass layout
 * as the sheet and starts it hidden. The first global layout then applies window insets, and each
 * inset pass moves a hidden or settling sheet to collapsed or expanded. Sliding fades the dim
 * view, and by default a hidden state requests dismissal. Cancel marks the dialog detached before
 * removing both views, so later inset passes leave the sheet alone.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import util.applyWindowInsets
import util.withState

abstract class SheetDialog<DM : DialogModel>(
    host: DialogHost,
    model: DM,
    private val layoutResId: Int
) : InflatingDialogBase<DM>(host, model), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Set by cancel; once true, syncSheetState no longer touches the sheet or the dim view.
     */
    private var detached = false
    val dismissView: DialogDismissView =
        getInflater().inflate(R.layout.dialog_background_dimm, host.rootView, false) as DialogDismissView
    private val sheetContainer: ViewGroup =
        getInflater().inflate(R.layout.dialog_sheet_root, host.rootView, false) as ViewGroup

    init {
        host.rootView.addView(dismissView)
        host.rootView.addView(sheetContainer)

        dismissView.alpha = 0f
        // Clicks that reach the container request dismissal.
        sheetContainer.setOnClickListener { onDismissRequested() }
    }

    /**
     * Initializers run in declaration order, so both views are already in the root when this
     * inflates.
     */
    val sheetView: ViewGroup = inflateLayout()
    private var firstSettle = true
    private val sheetBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(sheetView).apply {
        // Starting hidden lets the first inset pass move the sheet into view from below.
        state = BottomSheetBehavior.STATE_HIDDEN
        addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // BottomSheetBehavior reports -1 when hidden, 0 when collapsed and 1 when expanded, so
            // an offset of -0.3 gives a dim alpha of 0.7.
            override fun onSlide(contentView: View, slideOffset: Float) {
                onSheetSlide(contentView, slideOffset)

                // Fade the dimmed background out while the sheet slides below its collapsed position
                dismissView.alpha = if (slideOffset < 0) 1.0f + slideOffset else 1.0f
            }

            override fun onStateChanged(contentView: View, newState: Int) {
                onSheetStateChanged(contentView, newState)
                // Hardware layers cover only the first settle. The first state that is not
                // settling clears them and ends this handling through firstSettle.
                if (firstSettle) {
                    if (newState == BottomSheetBehavior.STATE_SETTLING) {
                        sheetView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        dismissView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    } else {
                        onFirstSettleEnd()
                    }
                }
            }

        })
    }

    protected open fun onSheetSlide(contentView: View, slideOffset: Float) {}
    protected open fun onSheetStateChanged(contentView: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            onDismissRequested()
        }
    }

    /**
     * True sends the sheet to expanded in syncSheetState, false to collapsed.
     */
    protected open val usesBottomInset get() = true
    protected open val insetTarget: View get() = sheetView

    protected open fun onFirstSettleEnd() {
        sheetView.setLayerType(View.LAYER_TYPE_NONE, null)
        dismissView.setLayerType(View.LAYER_TYPE_NONE, null)
        firstSettle = false
    }

    final override fun getContainer(): ViewGroup = sheetContainer
    override fun getLayoutResId(): Int = layoutResId

    protected open fun removeViews() {
        host.rootView.removeView(sheetContainer)
        host.rootView.removeView(dismissView)
    }

    override fun onDismissStarted() {}

    /**
     * Registered after sheetBehavior exists, because the layout callback drives its state.
     */
    init {
        sheetView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    final override fun onGlobalLayout() {
        // Removed at once, so the inset listeners are installed only once.
        sheetView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        sheetContainer.applyWindowInsets { v, insets, _, rootInsets ->
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            // For example, a system top inset of 24 and a root top of 0 give a top margin of 24.
            params.topMargin = insets.systemWindowInsetTop + rootInsets.top
            v.layoutParams = params

            // Runs on every inset pass, but only moves the sheet while it is hidden or settling.
            syncSheetState(usesBottomInset)
        }

        insetTarget.applyWindowInsets { v, insets, padding, _ ->
            val bottom = padding.bottom + insets.systemWindowInsetBottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun syncSheetState(bottomInset: Boolean) {
        if (!detached) {
            when (sheetBehavior.state) {
                // Other states, such as collapsed or dragging, are left as they are.
                BottomSheetBehavior.STATE_SETTLING, BottomSheetBehavior.STATE_HIDDEN -> {
                    sheetBehavior.state = if (!bottomInset) {
                        BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        BottomSheetBehavior.STATE_EXPANDED
                    }
                }
                BottomSheetBehavior.STATE_EXPANDED -> {
                    dismissView.alpha = 1.0f
                }
            }
        }
    }

    override fun cancel() {
        super.cancel()
        // Set before the views go, so any later inset pass stops changing the sheet state.
        detached = true
        sheetBehavior.withState {
            removeViews()
        }
    }
}
