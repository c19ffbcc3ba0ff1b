/*
 * Builds the player row in code in a fixed left-to-right order: a 48dp artwork square, a text
 * column that takes the remaining width, then 48dp previous, play/pause and next buttons. Each
 * button carries its action id and passes clicks to the listener. Artwork can arrive at once or
 * from an asynchronous load, and the row remembers at most one running load, cancelling it
 * whenever newer artwork takes its place.
 */
package weather

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Job

/**
 * The row of the media player: the artwork, title and subtitle, and the previous, play/pause and
 * next buttons. [playPauseButton] shows [playIcon] or [pauseIcon].
 */
class MediaViewHolder(launcher: LauncherImpl, listener: HsiListener, parent: ViewGroup) :
    HsiAdapter.HsiViewHolder(launcher, listener, LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {

    // This is 48dp in pixels, used for the artwork and for every button; at density 3 it is 144.
    private val size = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 48f, parent.resources.displayMetrics
    ).toInt()

    private val coverView = ImageView(parent.context)
    val titleView = TextView(parent.context)
    val subtitleView = TextView(parent.context)
    // Kept as a field so a caller can swap its icon between playIcon and pauseIcon; the other two
    // buttons exist only inside init.
    val playPauseButton = button(R.id.action_play)

    val playIcon: Drawable = ContextCompat.getDrawable(parent.context, android.R.drawable.ic_media_play)!!
    val pauseIcon: Drawable = ContextCompat.getDrawable(parent.context, android.R.drawable.ic_media_pause)!!

    private var artworkJob: Job? = null

    init {
        val row = itemView as LinearLayout
        row.addView(coverView, LinearLayout.LayoutParams(size, size))
        row.addView(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(subtitleView)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(button(R.id.action_skip_prev).apply {
            setImageDrawable(ContextCompat.getDrawable(parent.context, android.R.drawable.ic_media_previous))
        }, LinearLayout.LayoutParams(size, size))
        row.addView(playPauseButton, LinearLayout.LayoutParams(size, size))
        row.addView(button(R.id.action_skip_next).apply {
            setImageDrawable(ContextCompat.getDrawable(parent.context, android.R.drawable.ic_media_next))
        }, LinearLayout.LayoutParams(size, size))
    }

    private fun button(id: Int) = ImageView(itemView.context).apply {
        this.id = id
        scaleType = ImageView.ScaleType.CENTER
        // The listener is given the clicked view, so that view's id tells which action was
        // pressed.
        setOnClickListener { listener.onViewClicked(it) }
    }

    /**
     * Shows [artwork] at once; an artwork load still running for this row is dropped.
     */
    fun setArtwork(artwork: Drawable) {
        artworkJob?.cancel()
        artworkJob = null
        coverView.setImageDrawable(artwork)
    }

    /**
     * Shows the artwork that a load started by [attachArtworkJob] brought.
     */
    fun updateArtwork(artwork: Drawable) {
        // Clears the job reference but, unlike setArtwork, does not cancel the delivering load.
        artworkJob = null
        coverView.setImageDrawable(artwork)
    }

    /**
     * The load of this row's artwork; it is cancelled when the row shows other artwork first.
     */
    fun attachArtworkJob(job: Job) {
        artworkJob?.cancel()
        // Attaching a second job cancels the first, so only the newest load is left uncancelled.
        artworkJob = job
    }
}
