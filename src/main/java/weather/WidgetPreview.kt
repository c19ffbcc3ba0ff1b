/*
 * Holds the views of one picker preview and tracks the coroutine job loading its image. Callers
 * attach the job with attachJob, which cancels any earlier load. When the load delivers, they call
 * bindPreview, which drops the job reference and then shows the label and drawable.
 */
package weather

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Job

/**
 * View holder of a widget preview in the widget picker: a label and the preview image in a frame
 * whose height the item sets. The preview loads in a job; a new job or a rebind cancels the last
 * one. With [scaleToFit] the image is scaled down to fit the frame, else it is centred and cropped.
 */
open class WidgetPreview(
    component: LauncherImpl,
    listener: HsiListener,
    view: View,
    scaleToFit: Boolean
) : HsiAdapter.HsiViewHolder(component, listener, view) {

    private val frame: View = view.findViewById(R.id.widget_preview_frame)
    private val previewImageView: ImageView = view.findViewById(R.id.widget_preview_image_view)
    private val labelTextView: TextView = view.findViewById(R.id.widget_preview_label_text_view)
    /**
     * At most one load is tracked at a time; null means none is pending.
     */
    private var loadJob: Job? = null

    init {
        // The scale type is set once, when the holder is built, from the scaleToFit argument.
        previewImageView.scaleType = if (scaleToFit) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
    }

    fun previewFrame(): View = frame

    /**
     * Shows the loaded preview; the load that produced it is over.
     */
    fun bindPreview(label: CharSequence, background: Drawable?) {
        // The job is cleared here, not cancelled: the job that delivered this content is done, so
        // a later attachJob has nothing left to cancel.
        loadJob = null
        setPreviewContent(label, background)
    }

    /**
     * Unlike bindPreview, this leaves loadJob alone, so a pending load stays tracked and can still
     * be cancelled.
     */
    fun setPreviewContent(label: CharSequence, background: Drawable?) {
        labelTextView.text = label
        previewImageView.setImageDrawable(background)
    }

    /**
     * Keeps [job] as the preview load of this holder, cancelling the one before.
     */
    fun attachJob(job: Job) {
        // The earlier load is asked to stop before it is replaced, so only the newest load stays
        // tracked for this holder.
        loadJob?.cancel()
        loadJob = job
    }
}
