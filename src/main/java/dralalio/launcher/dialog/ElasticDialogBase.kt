/*
 * Builds an overlay dialog from a layout resource, adding a dimmed background view to the
 * container first and the inflated dialog layout on top of it. When the dialog container is first
 * laid out, the background fades in from transparent. Tapping the background calls dismiss(), and
 * so does a drag-dismiss when the root is an elastic layout. cancel() detaches the drag listener
 * and removes both views from the host root view.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.util.ActivityOptionsHelper

abstract class ElasticDialogBase<DM : DialogModel>(
    host: DialogHost,
    model: DM,
    private val layoutResId: Int,
) : InflatingDialogBase<DM>(host, model),
    ViewTreeObserver.OnGlobalLayoutListener,
    ElasticDragDismissFrameLayout.DragListener {

    private val dismissView = getInflater().inflate(R.layout.dialog_background_dimm, getContainer(), false) as DialogDismissView

    init {
        // Added before the dialog layout so the dimmed background stays behind it.
        getContainer().addView(dismissView)
    }

    private val root = inflateLayout()

    // Falls back to the root when the layout has no dedicated dialog view.
    private val container: ViewGroup = root.findViewById(R.id.dialog) ?: root

    /**
     * Null unless the inflated root itself is the elastic drag layout; only then are drag
     * callbacks registered and later removed.
     */
    private var elasticLayout: ElasticDragDismissFrameLayout? =
        if (root is ElasticDragDismissFrameLayout) root else null

    init {
        container.viewTreeObserver.addOnGlobalLayoutListener(this)
        dismissView.setOnClickListener {
            dismiss()
        }
        elasticLayout?.addListener(this)
    }

    protected fun getDialogContainer() = container

    protected fun getElasticLayout() = elasticLayout

    protected fun getDialogRoot() = root

    override fun getLayoutResId() = layoutResId

    fun getDismissAnimator(): ViewPropertyAnimator {
        return ActivityOptionsHelper.fadeOut(dismissView)
    }

    override fun onGlobalLayout() {
        // Removed at once so the fade-in runs only on the first layout pass, not again on every
        // later relayout.
        container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        dismissView.alpha = 0f
        ActivityOptionsHelper.fadeIn(dismissView)
    }

    override fun onDragUpdate(progress: Float, dragOffset: Float, ratio: Float, totalDrag: Float) = Unit

    override fun onDismissed() {
        dismiss()
    }

    override fun cancel() {
        super.cancel()
        elasticLayout?.removeListener(this)
        host.rootView.removeView(root)
        host.rootView.removeView(dismissView)
    }
}
