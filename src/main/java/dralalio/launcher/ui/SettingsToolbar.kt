/*
 * Draws a plain view whose background is a Material shape with large rounded corners, filled with
 * the theme's window background colour and given an elevation overlay. The init block builds the
 * shape and the fill, then installs the drawable as the view's background. setElevation forwards
 * each elevation change to the drawable so that its overlay follows.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import dralalio.launcher.R

import weather.useStyledAttributes

class SettingsToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    private val backgroundDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // This override can run from the View constructor before this field is assigned, hence the
        // safe call.
        backgroundDrawable?.setElevation(elevation)
    }

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_huge)
        val shape = ShapeAppearanceModel.builder().apply { setAllCorners(0, cornerRadius) }
        context.useStyledAttributes(intArrayOf(android.R.attr.windowBackground)) {
            backgroundDrawable?.setFillColor(ColorStateList.valueOf(getColor(0, 0)))
            setBackgroundColor(Color.RED)
        }
        backgroundDrawable?.setShapeAppearanceModel(shape.build())
        background = backgroundDrawable
    }
}
