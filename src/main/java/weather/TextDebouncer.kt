/*
 * Debounces text edits with a single Runnable that is removed and posted again on every change, so
 * only the last change within the wait runs the action.
 */
package weather

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * Runs an action once the text of a view has stopped changing for a while.
 */
object TextDebouncer {
    /** The length of one step of the wait. */
    private const val STEP_MILLIS = 50L

    /**
     * After each change of [view]'s text, waits [steps] steps of 50 ms and runs [action], unless
     * the text changes again first.
     */
    fun attach(view: TextView, steps: Int, action: () -> Unit): TextWatcher {
        val runnable = Runnable { action() }
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                view.removeCallbacks(runnable)
                // For example, steps 6 waits 300 ms. The product is a Long, so large step counts
                // do not overflow Int. The action runs on the main thread.
                view.postDelayed(runnable, steps * STEP_MILLIS)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        }
        view.addTextChangedListener(watcher)
        // The watcher is returned so the caller can detach it with removeTextChangedListener.
        // Detaching does not remove a run that is already posted.
        return watcher
    }
}
