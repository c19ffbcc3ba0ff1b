/*
 * Loops an Animatable2 drawable by restarting it from its end callback.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * Plays a tutorial animation in a loop: each time it ends it is started again, as long as the
 * image view still shows it.
 */
class TutorialAnimationCallback(
    private val imageView: ImageView,
    private val drawable: Animatable2
) : Animatable2.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        // Checks identity and attachment, so a replaced drawable or a detached view stops the
        // loop; posting moves the restart out of the end callback.
        if (imageView.drawable === this.drawable && imageView.isAttachedToWindow) {
            imageView.post { this.drawable.start() }
        }
    }
}
