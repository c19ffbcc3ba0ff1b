/*
 * Draws the fast scroller's handle as a tinted circle that shows the current section.
 * setCurrentSection picks the section and the visibility: the view fades in on its first section,
 * stays visible when the section changes and hides when given null. onDraw renders a LabelSection
 * as centred bold text, and a TintedIconItem as an icon tinted with the text colour that
 * setHandleColor stores. Both paints get their text size from one dimension, and that size also
 * sets how large the icon is drawn.
 */
package dralalio.launcher.scrollbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ViewUtils

/**
 * The scrollbar handle, drawn as a circle with the label or the icon of the
 * current section.
 */
class ScrollbarHandle @JvmOverloads constructor(context: Context,
                       attrs: AttributeSet? = null,
                       defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val basePaint = Paint().apply {
        isAntiAlias = true
        textSize = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_text_size).toFloat()
        textAlign = Paint.Align.LEFT
    }

    /**
     * Copies basePaint's anti-aliasing, size and alignment, then applies the bold typeface
     * resolved through the app's font manager.
     */
    private val textPaint: Paint = Paint(basePaint).also {
        it.typeface = LauncherApplication.getOrCreateComponent(context).fontManager.resolveTypeface(Typeface.DEFAULT_BOLD)
    }

    /**
     * Runs from 0 to 1 over the press animation time, and each frame's fraction is applied as the
     * view's alpha.
     */
    private val fadeAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val bounds = Rect()

    private var handleSize: Float
    private var color : Int = 0
    private var handleTop : Float = 0f
    private var handleLeft : Float = 0f

    private var currentSection : NavItem? = null
    var scrollbarController : ScrollbarController? = null

    init {
        setBackgroundResource(R.drawable.circle_dark_white)
        visibility = INVISIBLE

        val elevation = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_elevation).toFloat()
        val fontMetrics = basePaint.fontMetrics
        // The icon size is 80% of the text line height. With ascent -20 and descent 5, the line is
        // 25 px tall, so the icon is 20 px.
        handleSize = (fontMetrics.descent - fontMetrics.ascent) * 0.8f
        fadeAnimator.duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
        fadeAnimator.addUpdateListener { alpha = it.animatedFraction }
        setElevation(elevation)
    }

    fun setHandleColor(backgroundColor: Int, textColor: Int) {
        // Kept so onDraw can tint icons with the same colour as the label text.
        color = textColor
        ViewUtils.setBackgroundTintCompat(backgroundColor, this)
        textPaint.color = textColor
        invalidate()
    }

    override fun hasOverlappingRendering() = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if(currentSection != null) {
            when(currentSection) {
                is LabelSection -> {
                    val labelSection = currentSection as LabelSection
                    val text: String = labelSection.label
                    // The clip bounds give the drawing area. bounds is then reused for the text's
                    // own bounds, so width and height must be read first.
                    canvas.getClipBounds(bounds)
                    val height = bounds.height()
                    val width = bounds.width()
                    textPaint.getTextBounds(text, 0, text.length, bounds)
                    // This centres the measured glyph box, with textTop as the baseline. In a
                    // 100×100 area, text bounds with left 2, width 30, height 40 and bottom 0 give
                    // textLeft 50-15-2 = 33 and textTop 50+20-0 = 70.
                    val textLeft = width / 2f - bounds.width() / 2f - bounds.left
                    val textTop = height / 2f + bounds.height() / 2f - bounds.bottom
                    canvas.drawText(text, textLeft, textTop, textPaint)
                }
                is TintedIconItem -> {
                    //Draw the icon
                    val icon: Drawable = (currentSection as TintedIconItem).getTintedIcon(color)

                    // The icon is centred in the view and shifted one pixel to the left.
                    val left = ((width - handleSize) / 2) - 1
                    val top = (height - handleSize) / 2
                    handleLeft = left
                    handleTop = top
                    icon.setBounds(left.toInt(), top.toInt(), (left + handleSize).toInt(), (top + handleSize).toInt())
                    icon.draw(canvas)
                }
            }
        }
    }

    fun setCurrentSection(section: NavItem?) {
        val currentSection = this.currentSection
        // Sections are compared with equals, so an equal section changes nothing.
        if(currentSection != section) {
            if(section == null) {
                visibility = INVISIBLE
            } else if (currentSection == null) {
                visibility = VISIBLE
                fadeAnimator.start()
            }

            this.currentSection = section
        }
        // Redraws even when the section is unchanged, so the text and icon are drawn again each
        // time this is called.
        invalidate()
    }

    companion object
}
