package weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

/**
 * A view that covers what lies behind it with [color], at the strength [fraction] gives (0 clear,
 * 1 opaque).
 */
abstract class BaseDimmedView(context: Context, private val color: Int) : View(context) {
    abstract val fraction: Float

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val alpha = (Color.alpha(color) * fraction).toInt().coerceIn(0, 255)
        canvas.drawColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)))
    }
}
