package weather

import android.graphics.drawable.Drawable
import kotlinx.coroutines.Job

/**
 * Receives an item's icon: at once when it is loaded already, else when loading ends.
 */
interface ImageTarget {
    /**
     * The icon was already loaded.
     */
    fun setImage(image: Drawable?)

    /**
     * The icon finished loading.
     */
    fun setLoadedImage(image: Drawable?)

    /**
     * The job that loads the icon, so the target can cancel it when it is reused.
     */
    fun setJob(job: Job)
}
