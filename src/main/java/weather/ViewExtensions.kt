/*
 * Short Context and SpringAnimation helpers for dimensions, springs and themed attributes.
 */
package weather

import android.content.Context
import android.content.res.TypedArray
import androidx.annotation.DimenRes
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * The dimension in pixels, unrounded.
 */
fun Context.getDimen(@DimenRes id: Int): Float = resources.getDimension(id)

/**
 * The dimension in whole pixels.
 */
fun Context.dimen(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

/**
 * Gives the animation a spring with the given stiffness and damping that comes to rest at
 * [finalPosition].
 */
fun SpringAnimation.setupSpring(stiffness: Float, dampingRatio: Float, finalPosition: Float) {
    // Replaces the whole spring with a new SpringForce, unlike configureSpring, which keeps the
    // existing force and its final position.
    spring = SpringForce(finalPosition).setStiffness(stiffness).setDampingRatio(dampingRatio)
}

/**
 * Reads [attrs] from the theme, runs [block] on them and recycles the array.
 */
inline fun Context.useStyledAttributes(attrs: IntArray, block: TypedArray.() -> Unit) {
    val array = obtainStyledAttributes(attrs)
    try {
        array.block()
    } finally {
        // The block is inlined, so a return inside it leaves the caller, yet finally still
        // recycles the array.
        array.recycle()
    }
}
