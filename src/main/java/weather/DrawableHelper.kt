package weather

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * Loads drawables the way AppCompat does, vector drawables included.
 */
object DrawableHelper {

    /** Throws if [resId] is not a drawable. */
    fun getDrawable(context: Context, @DrawableRes resId: Int): Drawable =
        requireNotNull(AppCompatResources.getDrawable(context, resId)) { "No drawable with id $resId" }
}
