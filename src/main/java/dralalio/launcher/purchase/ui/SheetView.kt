/*
 * Draws a sheet-shaped container whose background is a Material shape drawable with rounded
 * corners, a themed stroke and fill, and an elevation overlay kept in step with the view's
 * elevation.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dralalio.launcher.R
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import weather.getDimen
import weather.useStyledAttributes

class SheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val background: MaterialShapeDrawable? = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val radius = resources.getDimension(R.dimen.corner_radius_large)
        val shapeBuilder = ShapeAppearanceModel.builder().apply {
            setTopLeftCorner(0, radius)
            // This replaces the top-left setting, so all four corners get family 0 with the large
            // radius.
            setAllCorners(0, radius)
        }

        // getColor indices follow this array: 0 is backgroundColorSecondary for the stroke, 1 is
        // backgroundColor for the fill, each defaulting to 0 when unresolved.
        context.useStyledAttributes(intArrayOf(R.attr.backgroundColorSecondary, R.attr.backgroundColor)) {
            background?.setStroke(
                context.getDimen(R.dimen.stroke_width_button),
                getColor(0, 0)
            )
            background?.fillColor = ColorStateList.valueOf(getColor(1, 0))
            setBackgroundColor(Color.RED)
        }

        background?.setShapeAppearanceModel(shapeBuilder.build())
        setBackground(background)
    }

    /**
     * Forwarding lets the drawable's elevation overlay shade the fill to match.
     */
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        background?.elevation = elevation
    }
}
