/*
 * Runs code at the right moment. One helper replays every window insets dispatch over the padding
 * and margins a view began with. The other moves a bottom sheet to a state and runs a block once
 * the sheet is there. Both remove their one-shot listeners after use.
 */
package util

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Calls [block] with every window insets dispatch to this view, together with the padding and
 * the margins the view had when this was called, so the block can add the insets to them.
 */
fun View.applyWindowInsets(block: (view: View, insets: WindowInsets, padding: Rect, margins: Rect) -> Unit) {
    // Captured once, before any dispatch, so each later dispatch can add its insets to the
    // original values rather than to values an earlier dispatch set.
    val padding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    val margins = Rect(params?.leftMargin ?: 0, params?.topMargin ?: 0, params?.rightMargin ?: 0, params?.bottomMargin ?: 0)
    setOnApplyWindowInsetsListener { view, insets ->
        block(view, insets, padding, margins)
        // The insets are returned unconsumed, so dispatch goes on to child views.
        insets
    }
    // A detached view has no window to dispatch from, so the request waits for attachment; the
    // attach listener removes itself after the first attach.
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

/**
 * Moves the sheet to [state] (hidden unless told otherwise) and runs [block] once it is there:
 * at once when it already is, else when the sheet settles in that state.
 */
fun BottomSheetBehavior<*>.withState(state: Int = BottomSheetBehavior.STATE_HIDDEN, block: () -> Unit) {
    if (this.state == state) {
        block()
        return
    }
    // done keeps block from running twice: once from the callback and once from the check after
    // the state is set.
    var done = false
    val callback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == state && !done) {
                done = true
                removeBottomSheetCallback(this)
                block()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
    }
    addBottomSheetCallback(callback)
    this.state = state
    // A sheet that is not laid out takes the state at once, without calling back.
    if (this.state == state && !done) {
        done = true
        removeBottomSheetCallback(callback)
        block()
    }
}
