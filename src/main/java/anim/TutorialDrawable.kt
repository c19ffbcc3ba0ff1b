/*
 * Looks up a drawable resource and returns it only when it is an AnimatedVectorDrawable, so
 * callers get something they can start, or nothing.
 */
package anim

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable

/**
 * Loads the animated drawables that the tutorial dialogs play.
 */
object TutorialDrawable {

    /**
     * The drawable under [drawableRes] when it is animated, else null (nothing to play).
     */
    fun create(context: Context, drawableRes: Int): AnimatedVectorDrawable? {
        return context.getDrawable(drawableRes) as? AnimatedVectorDrawable
    }
}
