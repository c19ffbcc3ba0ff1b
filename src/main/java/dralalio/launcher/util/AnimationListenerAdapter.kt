/*
 * Lets a caller pass an anonymous listener that overrides a single callback, such as
 * onAnimationEnd, while the other two stay empty.
 */
package dralalio.launcher.util

import android.view.animation.Animation

/**
 * An [Animation.AnimationListener] whose callbacks do nothing, so a subclass overrides only the
 * ones it needs.
 */
abstract class AnimationListenerAdapter : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) = Unit

    override fun onAnimationEnd(animation: Animation) = Unit

    override fun onAnimationRepeat(animation: Animation) = Unit
}
