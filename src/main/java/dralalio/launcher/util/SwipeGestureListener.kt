/*
 * Turns vertical drags into status bar peeks and release flings, working together with
 * OverscrollTracker direction callbacks. onDirectionChanged only acts after an ACTION_MOVE has set
 * moving. It then obtains one VelocityTracker per gesture and marks the swipe as TOP or BOTTOM.
 * Later moves feed that tracker and, at TOP, show or hide the status bar around a sliding anchor.
 * ACTION_UP or ACTION_CANCEL settles the rubber band, acts on the measured velocity, recycles the
 * tracker and resets the state for the next gesture.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.OverscrollTracker
import dralalio.launcher.ui.RubberBandLayout
import kotlin.math.abs
import weather.Screen
import weather.LauncherScreen
import weather.SettingsStore
import weather.StatusBarCommand

class SwipeGestureListener(
        private val context: Context,
        private val systemUiController: SettingsStore,
        private val rubberBand: RubberBandLayout,
        private val launcherState: LauncherScreen,
        private val preferences: SharedPreferences
) : View.OnTouchListener, OverscrollTracker.OverscrollCallback {

    companion object {
        private const val PREF_KEY_HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
    }

    /**
     * The density-scaled platform minimum times 30, in pixels per second. It is compared against
     * the absolute vertical velocity on release.
     */
    private var minFlingVelocity: Float
    /**
     * Distance in pixels that the finger must travel past the anchor before the peek state flips.
     */
    private var peekThreshold: Float

    /**
     * Non-null only between a direction change and the end of the gesture. Its presence also
     * blocks further direction changes in the same gesture.
     */
    private var velocityTracker: VelocityTracker? = null
    private var position = SwipePosition.MIDDLE

    private var consumed = false
    private var moving = false

    private var anchorY = 0f
    private var peeking = false

    /**
     * Asks the next move event to place the anchor relative to the finger's current position.
     */
    private var pendingAnchor = false

    /**
     * Read on every access, so a changed preference applies without recreating the listener.
     */
    private val isHomeSearchEnabled get() = preferences.getBoolean(PREF_KEY_HOME_SEARCH, false)

    init {
        val configuration = ViewConfiguration.get(context)
        minFlingVelocity = configuration.scaledMinimumFlingVelocity * 30f
        peekThreshold = context.resources.getDimension(R.dimen.gesture_peek_status_bar_threshold)
    }

    override fun onDirectionChanged(up: Boolean) {
        // Only the first direction change of an active drag counts. Later calls are ignored until
        // the release nulls the tracker.
        if (velocityTracker == null && moving) {
            velocityTracker = VelocityTracker.obtain()
            pendingAnchor = true
            if (up) {
                peeking = false
            }
            position = if (up) SwipePosition.TOP else SwipePosition.BOTTOM
        }
    }

    override fun onReset() {

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (consumed) {
                    return true
                }
                moving = true
                if (position == SwipePosition.TOP) {
                    if (pendingAnchor) {
                        // The anchor scheme gives hysteresis. With a threshold of 24 and a first
                        // move at y=100, the anchor is 124. Dragging to 130 peeks and moves the
                        // anchor to 106, and returning to 100 hides the bar and moves it back to
                        // 124.
                        anchorY = event.y + peekThreshold
                        pendingAnchor = false
                    } else if (peeking) {
                        if (event.y < anchorY) {
                            systemUiController.statusBar()
                                    .dispatch(StatusBarCommand.HIDE_STATUS_BAR)
                            anchorY = event.y + peekThreshold
                            peeking = false
                        }
                    } else {
                        if (event.y > anchorY) {
                            // On the FAB screen the anchor still moves and peeking becomes true,
                            // but no peek is shown.
                            if (launcherState.currentScreen != Screen.FAB) {
                                systemUiController.statusBar()
                                        .dispatch(StatusBarCommand.PEEK_STATUS_BAR)
                            }
                            anchorY = event.y - peekThreshold
                            peeking = true
                        }
                    }
                }
                // Called after the anchor logic, so the tracker also sees the move that set up the
                // anchor.
                velocityTracker?.addMovement(event)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Runs on every release or cancel, even one without a fling.
                rubberBand.animateOverscroll(0f)
                moving = false
                pendingAnchor = false
                velocityTracker?.let {
                    // Units of 1000 give the velocity in pixels per second. A positive Y velocity
                    // means a downward movement.
                    it.computeCurrentVelocity(1000)
                    val pointerId = event.getPointerId(event.actionIndex)
                    val velocityY = it.getYVelocity(pointerId)
                    if (abs(velocityY) > minFlingVelocity) {
                        if (velocityY > 0 && position == SwipePosition.TOP) {
                            // A downward fling that started as a TOP swipe either moves the FAB
                            // screen on, if home search is on, or expands the notifications.
                            if (launcherState.currentScreen == Screen.FAB && isHomeSearchEnabled) {
                                launcherState.transitionToFab()
                            } else {
                                AppLauncher.run { context.expandNotifications() }
                            }
                        } else if (velocityY < 0 && position == SwipePosition.BOTTOM) {
                            // An upward fling that started as a BOTTOM swipe acts only on the home
                            // screen with home search enabled.
                            if (launcherState.currentScreen == Screen.HOME && isHomeSearchEnabled) {
                                // The search gesture: a swipe up from the end of the home list
                                // opens the search.
                                launcherState.openSearch((context as HomeActivity).getHomeController())
                            }
                        }
                    }
                    // The tracker is recycled back to the pool. Nulling it afterwards lets the
                    // next gesture's direction change obtain a fresh one.
                    it.clear()
                    it.recycle()
                }
                velocityTracker = null
                position = SwipePosition.MIDDLE
            }
        }
        // The touch is reported as handled only when consumed is set.
        return consumed
    }

    enum class SwipePosition {
        TOP,
        MIDDLE,
        BOTTOM
    }
}
