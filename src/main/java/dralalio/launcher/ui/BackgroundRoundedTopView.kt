/*
 * A constraint layout whose background is a material shape drawable with only its top two corners
 * rounded to the large corner radius. The drawable is filled with the theme's backgroundColor
 * attribute. It is created with an elevation overlay, and setElevation copies each view elevation
 * onto the drawable so the overlay follows it.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import weather.StyleHelper

import dralalio.launcher.R

class BackgroundRoundedTopView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val shapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)
    init {
        val radius = resources.getDimension(R.dimen.corner_radius_large)
        val builder = ShapeAppearanceModel.Builder().setTopLeftCorner(CornerFamily.ROUNDED, radius).setTopRightCorner(CornerFamily.ROUNDED, radius)
        StyleHelper.obtainStyledAttributes(context, intArrayOf(R.attr.backgroundColor)) {
            // Index 0 refers to the single backgroundColor attribute requested above.
            shapeDrawable?.setFillColor(ColorStateList.valueOf(getColor(0, 0)))
        }
        shapeDrawable?.shapeAppearanceModel = builder.build()
        background = shapeDrawable
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        shapeDrawable?.elevation = elevation
    }
}
