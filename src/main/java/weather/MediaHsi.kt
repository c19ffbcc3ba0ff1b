/*
 * Drives a home-screen media card from a MediaController. The constructor reads the current
 * metadata and playback state, registers a controller callback and observes wallpaper colors.
 * Later metadata, playback and color changes all lead to notifyObservers, which refreshes the
 * item's controller so bindContent runs again. Taps are routed by view id in onBindView to
 * play/pause, skip or app launch, with spring animations as feedback. Artwork comes from the
 * metadata bitmap first, then from the notification's large icon loaded on the IO dispatcher, then
 * from a color-tinted placeholder. release undoes the two registrations made in init.
 */
package weather

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home screen item for the selected media session, with play/pause and skip controls.
 * Tapping the item opens the media app.
 */
class MediaHsi(owner: LauncherImpl,
               selected: MediaSessionTracker.SelectedSession
) :
        ListItemBase(owner, 6),
        HsiActionListener, Observer<WallpaperColors> {

    private val mediaController: MediaController = selected.controller
    val sessionId: Int = selected.id
    private val transportControls = mediaController.transportControls
    /**
     * Replaced by updateMediaState and used for opening content, resize checks, the clearable flag
     * and the large-icon fallback.
     */
    private var mediaState: NotificationItem = selected.entry

    /**
     * Refreshed from the controller on each metadata change and supplies the title and subtitle in
     * bindContent.
     */
    private var description: MediaDescription? = null
    /**
     * When non-null it takes precedence over notification artwork in bindArtwork and makes
     * updateMediaState return early.
     */
    private var iconDrawable: Drawable? = null

    private val flingVelocity: Float
    private val smallFlingVelocity: Float

    /**
     * The final position is 1 and the damping ratio is below one, so the play button's scale
     * overshoots and then settles at its normal size.
     */
    private val playSpring: SpringForce = SpringForce(1f).apply {
        dampingRatio = 0.6f
        stiffness = 400f
    }
    /**
     * Rests at translation 0, and with higher damping and lower stiffness than the play spring it
     * returns more slowly and with less bounce.
     */
    private val skipSpring: SpringForce = SpringForce(0f).apply {
        dampingRatio = 0.75f
        stiffness = 200f
    }

    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            // Reads the controller's own metadata rather than the passed parameter.
            val metadata = mediaController.metadata
            description = metadata?.description
            iconDrawable = loadArtwork(description)
            notifyObservers(changed = false)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            // A null state leaves playing unchanged.
            if (state != null) {
                handlePlaybackState(state)
            }
        }
    }

    /**
     * When null, the next updatePlaying call always stores its value; otherwise only a real change
     * is stored. It is set to true before the first playback state is read, so with no state the
     * button shows pause.
     */
    private var playing: Boolean?

    init {
        val metadata = mediaController.metadata
        description = metadata?.description
        iconDrawable = loadArtwork(description)

        // Both values are negative start velocities. If scaledMinimumFlingVelocity is 50,
        // flingVelocity is -250 and smallFlingVelocity is -2.5.
        flingVelocity = -ViewConfiguration.get(owner.context).scaledMinimumFlingVelocity * 5f
        smallFlingVelocity = -ViewConfiguration.get(owner.context).scaledMinimumFlingVelocity * 0.05f

        playing = true

        // Applies the initial state without notifying, because the item is still being
        // constructed.
        val playbackState = mediaController.playbackState
        if (playbackState != null) {
            handlePlaybackState(playbackState, notifyObservers = false)
        }
        // Registered only after the initial reads; release unregisters it along with the color
        // observer below.
        mediaController.registerCallback(callback)
        // With observeForever this item keeps receiving onChanged until removeObserver is called
        // in release.
        owner.settingsLoader.colors.observeForever(this)
    }

    private fun skipTrack(skipNext: Boolean, view: View) {
        // The skip direction follows the layout direction.
        val next = skipNext xor ViewUtils.isRtl()
        // In a right-to-left layout, skipNext true becomes a skip to previous, and the reverse.
        if (next) {
            transportControls.skipToNext()
        } else {
            transportControls.skipToPrevious()
        }
        // Callers pass holder.itemView, so the whole item slides rather than the tapped button.
        SpringAnimation(view, DynamicAnimation.TRANSLATION_X).apply {
            spring = skipSpring
            // With flingVelocity -250, next starts at +250 and previous at -250. The spring then
            // pulls the item back to 0.
            setStartVelocity(if (next) -flingVelocity else flingVelocity)
            animateToFinalPosition(0f)
        }
    }

    private var placeholderArtwork: Drawable? = null
    private var artwork: Drawable? = null

    /**
     * Built lazily and cached. onChanged clears the cache, so the next call rebuilds it from the
     * current wallpaper text and background colors.
     */
    private fun getPlaceholderArtwork(): Drawable {
        return placeholderArtwork ?: let {
            val placeholder = context.getDrawable(R.drawable.ic_music_note_24dp)
            val (text, background) = owner.settingsLoader.wallpaperColors.let { it.primaryBodyTextColor to it.primaryBackgroundColor }
            ScaledDrawable(placeholder, text, background, 0.5f).also {
                placeholderArtwork = it
            }
        }
    }

    /**
     * Returns null when there is no description or it has no icon bitmap, which lets bindArtwork
     * fall back to notification artwork.
     */
    private fun loadArtwork(description: MediaDescription?): BitmapDrawable? {
        val iconBitmap = description?.iconBitmap
        return if (iconBitmap != null) {
            BitmapDrawable(context.resources, iconBitmap)
        } else {
            null
        }
    }

    private fun updatePlaying(playingNow: Boolean, notifyObservers: Boolean) {
        // Example: if playing is true and playingNow is true, nothing happens; if playingNow is
        // false, false is stored and, when allowed, a refresh follows.
        if (playing == null || playing != playingNow) {
            playing = playingNow
            if (notifyObservers) {
                notifyObservers(true)
            }
        }
    }

    private fun launchMediaApp(view: View) {
        // The notification's own content action is tried first; a true result means the launch was
        // handled.
        if (mediaState.openContent(owner, view)) {
            return
        }
        // Otherwise try the session activity.
        if (AppLauncher.launchPendingIntent(context, mediaController.sessionActivity, null, view)) {
            return
        }
        // Fall back to the launcher activity of the session's package.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(mediaController.packageName)
        AppLauncher.run { context.startActivityWithTransition(intent, view) }
    }

    /**
     * Shows the artwork from the metadata if there is one. Otherwise the notification's artwork
     * is loaded in the background while it is pending, else the loaded artwork or a placeholder
     * is shown.
     */
    private fun bindArtwork(holder: MediaViewHolder) {
        if (iconDrawable != null) {
            holder.setArtwork(iconDrawable!!)
        } else if (awaitingArtwork) {
            // Runs in the owner's scope. The large icon is loaded on the IO dispatcher and then
            // applied back in the launching context.
            val job = owner.launch {
                // Captures the current item, so a later updateMediaState does not change which
                // icon this job loads.
                val notificationItem = mediaState
                val result = withContext(Dispatchers.IO) {
                    notificationItem.loadLargeIcon()
                }
                // A cancelled job, for example one cancelled by updateMediaState, stores nothing.
                if (isActive) {
                    artwork = result
                    awaitingArtwork = false
                    artworkJob = null
                    // Metadata artwork still wins if it arrived while the load was running.
                    holder.updateArtwork(iconDrawable ?: artwork ?: getPlaceholderArtwork())
                }
            }
            artworkJob = job
            holder.attachArtworkJob(job)
        } else {
            holder.setArtwork(artwork ?: getPlaceholderArtwork())
        }
    }

    private fun handlePlaybackState(playbackState: PlaybackState, notifyObservers: Boolean = true) {
        // Buffering is skipped so the button keeps its last icon. Any other state counts as not
        // playing unless it is STATE_PLAYING.
        if (playbackState.state != PlaybackState.STATE_BUFFERING) {
            this.updatePlaying(playbackState.state == PlaybackState.STATE_PLAYING, notifyObservers)
        }
    }

    private fun notifyObservers(changed: Boolean) {
        // This refresh is the single route by which metadata, playback and color changes reach
        // bindContent.
        controller.refresh()
    }

    override fun startDrag(holder: HsiAdapter.HsiViewHolder, view: View): Boolean {
        // Dragging opens the app drawer instead of moving the item, and the drag is reported as
        // handled.
        AppDrawerOpener(owner).open()
        return true
    }

    override fun onDimensionsChanged(currentPage: Int, offset: Int) {
        // The base resize runs only when shouldResize returns false.
        if (!mediaState.shouldResize(owner, false)) {
            super.onDimensionsChanged(currentPage, offset)
        }
    }

    override val layoutIndex: Int
        get() = 0

    override fun onBindView(holder: HsiAdapter.HsiViewHolder, view: View) {
        // Views with any other id, such as the item body, open the media app.
        when (view.id) {
            R.id.action_play -> {
                // Both null and false send play.
                if (playing == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }

                SpringAnimation(view, DynamicAnimation.SCALE_X).apply {
                    spring = playSpring
                    // A small negative velocity makes the scale dip just below 1 before the spring
                    // brings it back, which gives a press-like bounce.
                    setStartVelocity(smallFlingVelocity)
                    animateToFinalPosition(1f)
                }
                SpringAnimation(view, DynamicAnimation.SCALE_Y).apply {
                    spring = playSpring
                    setStartVelocity(smallFlingVelocity)
                    animateToFinalPosition(1f)
                }
            }
            R.id.action_skip_next -> skipTrack(true, holder.itemView)
            R.id.action_skip_prev -> skipTrack(false, holder.itemView)
            else -> launchMediaApp(view)
        }
    }

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        // Only MediaViewHolder is supported; any other holder throws IllegalArgumentException.
        require(holder is MediaViewHolder)
        holder.apply {
            titleView.text = description?.title
            subtitleView.text = description?.subtitle
            // Shows pause while playing and play otherwise, so the icon names the action a tap
            // will trigger.
            val actionIcon = if (playing == true) pauseIcon else playIcon
            playPauseButton.setImageDrawable(actionIcon)
            bindArtwork(this)
        }
    }

    override val kind: HsiType
        get() = HsiType.MUSIC_PLAYER

    override val supportsDrag: Boolean
        get() = true

    override fun onChanged(colors: WallpaperColors) {
        // Drops the cached placeholder so the next bind rebuilds it from the new colors.
        placeholderArtwork = null
        notifyObservers(changed = false)
    }

    override val extraFlags: Int
        get() = if (mediaState.clearable) 3 else 0

    override fun toString(): String {
        return "AALuxRyTfOAmfV0HaoVaam6CzuU"
    }

    val packageName: String
        get() = mediaController.packageName

    /**
     * Starts from the first notification item. It is cleared when the background load finishes and
     * reset by updateMediaState.
     */
    private var awaitingArtwork = mediaState.hasLargeIcon()
    private var artworkJob: Job? = null

    fun updateMediaState(notificationItem: NotificationItem) {
        mediaState = notificationItem
        if (iconDrawable != null) {
            // The metadata already supplies the artwork.
            return
        }
        // Stops any load started for the previous notification before deciding again.
        artworkJob?.cancel()
        awaitingArtwork = notificationItem.hasLargeIcon()
        if (awaitingArtwork) {
            // The refresh makes bindArtwork start loading the new icon.
            notifyObservers(changed = false)
        } else if (artwork != null) {
            // With no new icon, artwork left over from the old notification is dropped so the
            // placeholder shows.
            artwork = null
            notifyObservers(changed = false)
        }
    }

    fun release() {
        mediaController.unregisterCallback(callback)
        owner.settingsLoader.colors.removeObserver(this)
    }
}
