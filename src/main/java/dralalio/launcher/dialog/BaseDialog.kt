package dralalio.launcher.dialog

import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import weather.WorkspaceLayoutMetrics

abstract class BaseDialog<DM : DialogModel>(
	val host: DialogHost,
	val dialog: DM
) : WorkspaceLayoutMetrics.LayoutListener {
	val scope = MainScope()
	val launcher = host.launcher

	/**
	 * Stays registered until cancel() runs, so each dialog must be cancelled once it is done.
	 */
	init {
		launcher.layoutMetrics.addListener(this, false)
	}

	override fun onLayoutChanged(metrics: WorkspaceLayoutMetrics) {

	}

	abstract fun show()

	fun dismiss() {
		onDismissStarted()
		launcher.dialogManager.dismissDialog(dialog, false)
	}

	/**
	 * The user asked to close the dialog (back, a tap outside, a swipe). The manager passes the
	 * request on to the model as it drops the dialog.
	 */
	open fun onDismissRequested() {
		dismiss()
	}

	/** Runs when the dialog starts to go away, before the manager drops it. */
	open fun onDismissStarted() {
		host.inputMethodManager.hideSoftInputFromWindow(host.rootView.windowToken, 0)
	}

	fun focusInput(editor: View) {
		editor.requestFocus()
		host.inputMethodManager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
		// Hides the soft keyboard again as soon as this editor loses focus.
		editor.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
			if (!hasFocus) host.inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
		}
	}

	/**
	 * Overrides must call super, or the scope keeps running and the layout listener stays
	 * registered.
	 */
	open fun cancel() {
		scope.cancel()
		launcher.layoutMetrics.removeListener(this)
	}
}
