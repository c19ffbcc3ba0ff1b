/*
 * A FrameLayout whose measured size is capped by optional maximum width and height attributes;
 * without them both caps stay Integer.MAX_VALUE and measuring is unchanged.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import dralalio.launcher.R
import weather.logException

class MaxLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var maxWidth = Integer.MAX_VALUE
    var maxHeight = Integer.MAX_VALUE

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs,
                    R.styleable.MaxLayout, 0, 0).apply {
                try {
                    maxWidth = getDimensionPixelSize(R.styleable.MaxLayout_maxLayoutWidth, maxWidth)
                    maxHeight = getDimensionPixelSize(R.styleable.MaxLayout_maxLayoutHeight, maxHeight)
                } finally {
                    recycle()
                }
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            var widthSpec = widthMeasureSpec
            // Only a spec larger than the cap is replaced, and the replacement is AT_MOST: an
            // EXACTLY 1200 width with maxWidth 800 becomes AT_MOST 800, so the content may measure
            // narrower.
            if (MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
                widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
            }
            var heightSpec = heightMeasureSpec
            if (MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
                heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            }
            super.onMeasure(widthSpec, heightSpec)
        } catch (e: Exception) {
            RuntimeException("MaxHeightException").logException()
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
