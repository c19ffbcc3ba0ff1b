/*
 * A transparent view that turns a press into a click only when the finger stays within the system
 * touch slop from down to up. It returns true for every touch event, so the touch does not reach
 * views beneath it.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class DialogDismissView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
	private var startX = 0f
	private var startY = 0f
	private var tracking = false
	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

	init {
		setWillNotDraw(true)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent) : Boolean {
		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				startX = event.x
				startY = event.y
				tracking = true
			}

			MotionEvent.ACTION_MOVE -> {
				// With a slop of 8 px, a move of 10 px on either axis ends tracking for this
				// press, so the following up does not click.
				if (tracking &&
					(abs(event.x - startX) > touchSlop ||
							abs(event.y - startY) > touchSlop)) tracking = false
			}

			MotionEvent.ACTION_UP -> {
				if (tracking) performClick()
			}
		}

		return true // consume event
	}
}
