/*
 * Each callback gets the tapped item view itself, so one listener can serve every row.
 */
package weather

import android.view.View

/**
 * Receives the taps on home screen item views. The adapter hands it to each view holder, which
 * forwards its item view's clicks and long clicks.
 */
interface HsiListener {
    fun onViewClicked(view: View)

    fun onViewAction(view: View)
}
