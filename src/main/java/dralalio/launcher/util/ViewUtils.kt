/*
 * View and window helpers that are mostly stateless. Several of them branch on the API level
 * reported by FeatureFlags. The one piece of shared state is the right-to-left flag: isRtl returns
 * false until updateRtl has been called, and it only changes through that call.
 * mapPointsToAncestor walks the parent chain, converting coordinates one level at a time with the
 * same scroll, transform and position steps as the framework.
 */
package dralalio.launcher.util

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import weather.StyleHelper
import androidx.core.view.ViewCompat

object ViewUtils {

    /**
     * Points are interleaved x,y pairs, so the array length must be even.
     */
    private fun offsetPoints(points: FloatArray, dx: Float, dy: Float) {
        for (i in points.indices step 2) {
            points[i] += dx
            points[i + 1] += dy
        }
    }

    fun setLightStatusBar(lightStatusBar: Boolean, activity: Activity) {
        if (!FeatureFlags.isAtLeastM) return
        val decorView = activity.window.decorView
        // The same flag drives both bars. Light status bar icons are set from M upward, and light
        // navigation bar icons are added only from O.
        decorView.systemUiVisibility = decorView.systemUiVisibility.let {
            if (lightStatusBar) it or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else it and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }.let {
            if (FeatureFlags.isAtLeastO) {
                if (lightStatusBar) it or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else it and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            } else it
        }
    }

    fun setImageTint(imageView: ImageView, color: Int) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color))
    }

    fun areAnimationsEnabled(context: Context): Boolean {
        return when {
            // From O, the global animator setting is queried directly. Earlier versions defer to
            // AppLauncher.
            FeatureFlags.isAtLeastO -> ValueAnimator.areAnimatorsEnabled()
            else -> !AppLauncher.areAnimationsDisabled(context)
        }
    }

    private var rtl = false

    fun isRtl(): Boolean = rtl

    fun wrapDrawable(drawable: Drawable): Drawable {
        return StyleHelper.wrap(drawable)
    }

    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        return wrapDrawable(drawable).apply {
            // Clears any existing tint list so that the single colour takes over.
            setTintList(null)
            setTint(color)
        }
    }

    fun tintDrawableSafe(drawable: Drawable?, color: Int): Drawable? {
        // A null drawable passes through as null without tinting.
        return drawable?.let { tintDrawable(it, color) }
    }

    fun setBackgroundStroke(view: View, width: Int, color: Int) {
        (view.background as GradientDrawable).setStroke(width, color)
    }

    fun setViewHeight(view: View, height: Int) {
        // Reassigning the params, instead of only mutating them, makes the view request a new
        // layout.
        view.layoutParams = view.layoutParams.apply {
            this.height = height
        }
    }

    fun updateRtl(resources: Resources) {
        rtl = resources.configuration.let {
            it.layoutDirection == View.LAYOUT_DIRECTION_RTL
        }
    }

    /**
     * Maps the points from the view's coordinates into the ancestor's and returns the accumulated scale.
     */
    fun mapPointsToAncestor(view: View, ancestor: View, points: FloatArray, includeRootScroll: Boolean, ignoreTransform: Boolean): Float {
        var scale = 1f
        var currentView = view
        // The ancestor must be on the parent chain. Its own scroll, transform and position are not
        // applied. For example, with a view at left 10 and top 20, no scroll and no transform, the
        // point (5,5) maps to (15,25) with scale 1.
        while (currentView !== ancestor) {
            // The starting view's own scroll is applied only when includeRootScroll is set.
            if (currentView !== view || includeRootScroll) {
                offsetPoints(points, -currentView.scrollX.toFloat(), -currentView.scrollY.toFloat())
            }
            if (!ignoreTransform) {
                // Applies the view's rotation, scale and translation around its pivot before
                // offsetting by its position.
                currentView.matrix.mapPoints(points)
            }
            offsetPoints(points, currentView.left.toFloat(), currentView.top.toFloat())
            // Only the horizontal scale is accumulated into the returned factor.
            scale *= currentView.scaleX
            currentView = currentView.parent as View
        }
        return scale
    }

    fun setBackgroundTintCompat(color: Int, view: View) {
        if (FeatureFlags.isAtLeastL) {
            view.backgroundTintList = ColorStateList.valueOf(color)
        } else {
            // Before L there is no background tint list, so the colour is multiplied straight into
            // the background drawable.
            view.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    fun setBackgroundTint(color: Int, view: View) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }
}
